/*
 * Drives VerifyTool against the verify service bound through Robolectric, checking every result
 * code as it reaches both channels: the registered game callback, recorded in answers, and
 * messages to the Unity object, read back as UnityPlayer log lines. setUp clears the static state,
 * installs the verify package, maps the bind intent to a service binder and registers the game. A
 * test binds, sends a request and then advances time on VerifyTool's handler looper to let
 * replies, the ten-second timeout or a rebind happen. SILENT replaces the service with one that
 * never answers.
 */
package com.brilerel.aosoperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.pvr.verify.ICallback;
import com.pvr.verify.IVerify;
import com.pvr.verify.VerifyService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class VerifyToolTest {
    /**
     * The same action and package that bindVerifyService is expected to use, so binds made by
     * VerifyTool resolve to the binder given to serve.
     */
    private static final Intent VERIFY = new Intent(VerifyTool.VERIFY_SERVCIE_ACTION).setPackage(VerifyTool.VERIFY_SERVCIE_PKG);
    /**
     * The game callbacks append here in call order, so each test can compare the whole sequence of
     * reports.
     */
    private final List<String> answers = new ArrayList<>();
    private final NativeVerfyInterface game = new NativeVerfyInterface() {
        public void verifyCallback(int code) { answers.add("verify " + code); }
        public void bindSuccessCallback() { answers.add("bound"); }
    };
    private Application app;
    private VerifyTool tool;

    @Before
    public void setUp() throws Exception {
        // VerifyTool keeps its state in statics, which outlive a test.
        Field service = VerifyTool.class.getDeclaredField("mVerifyService");
        service.setAccessible(true);
        service.set(null, null);
        VerifyTool.myappID = null;
        VerifyTool.mypublicKey = null;
        VerifyTool.iserDied = false;
        VerifyTool.setUnityOject(null);
        VerifyTool.myHandler = null;
        app = RuntimeEnvironment.getApplication();
        PackageInfo verifyPackage = new PackageInfo();
        verifyPackage.packageName = VerifyTool.VERIFY_SERVCIE_PKG;
        // Installing the package makes checkAppInstalled find it;
        // missingServiceIsReportedThroughBothChannels removes it again.
        shadowOf(app.getPackageManager()).installPackage(verifyPackage);
        serve(Robolectric.setupService(VerifyService.class).onBind(VERIFY));
        tool = new VerifyTool();
        VerifyTool.registerCallback(game);
    }

    /**
     * Later calls replace the mapping, so a test can swap in SILENT, or a fresh service for a
     * rebind, before binding.
     */
    private void serve(IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                VERIFY, new ComponentName(VerifyTool.VERIFY_SERVCIE_PKG, "VerifyService"), binder);
    }

    private void bind() {
        // Verifier becomes the Unity object that reports go to, as the UnityPlayer messages in the
        // tests show.
        assertTrue(tool.bindVerifyService(app, "Verifier"));
        // The connection callback runs on the main looper, so the bound report only arrives after
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Advancing that looper's clock runs delayed work such as the timeout or a rebind, then idling
     * main delivers what it posted. myHandler must already be set by an earlier VerifyTool call,
     * or getLooper throws NullPointerException.
     */
    private void waitFor(Duration duration) {
        shadowOf(((Handler) VerifyTool.myHandler).getLooper()).idleFor(duration);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> unity() {
        // Each message has the form object.method(args), the call that would be sent to the Unity
        // object.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void theServiceRefusalReachesTheGameThroughBothChannels() {
        assertTrue(VerifyTool.checkAppInstalled(app, VerifyTool.VERIFY_SERVCIE_PKG));
        bind();
        assertTrue(VerifyTool.verifyAPP(app, "appid", "key"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(VerifyTool.CALL_SUCCESS, VerifyTool.verifyAPPExt(app, "appid", "key"));
        shadowOf(Looper.getMainLooper()).idle();
        // Waiting past the ten-second limit proves no timeout report follows once the service has
        // answered.
        waitFor(Duration.ofSeconds(11));
        // Both verifyAPP and verifyAPPExt are answered with code 1 here, once on each channel.
        assertEquals(List.of("bound", "verify 1", "verify 1"), answers);
        assertEquals(List.of("Verifier.BindVerifyServiceCallback()", "Verifier.verifyAPPCallback(1)",
                "Verifier.verifyAPPCallback(1)"), unity());
        tool.unbindVerifyService();
        // Unbinding after a bind releases exactly the one connection made.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void missingServiceIsReportedThroughBothChannels() {
        shadowOf(app.getPackageManager()).removePackage(VerifyTool.VERIFY_SERVCIE_PKG);
        VerifyTool.setUnityOject("Verifier");
        // With the package removed, the code is -2 and it is also pushed to both channels; the
        // Unity object comes from setUnityOject because no bind happened.
        assertEquals(VerifyTool.SERVICE_NOT_EXIST, VerifyTool.verifyAPPExt(app, "appid", "key"));
        assertEquals(List.of("verify -2"), answers);
        assertEquals(List.of("Verifier.verifyAPPCallback(-2)"), unity());
    }

    @Test
    public void unboundServiceGivesBindFailed() {
        // Without a bind, verifyAPPExt returns BIND_FAILD and verifyAPP returns false; each also
        // reports -3 to the game.
        assertEquals(VerifyTool.BIND_FAILD, VerifyTool.verifyAPPExt(app, "appid", "key"));
        assertFalse(VerifyTool.verifyAPP(app, "appid", "key"));
        assertEquals(List.of("verify -3", "verify -3"), answers);
    }

    @Test
    public void nullIdsGiveFalseAndReportNothing() {
        bind();
        // A null id or key is expected to be refused before any request is sent, so even after the
        // timeout window only the bind report exists.
        assertFalse(VerifyTool.verifyAPP(app, null, null));
        waitFor(Duration.ofSeconds(11));
        assertEquals(List.of("bound"), answers);
        assertEquals(List.of("Verifier.BindVerifyServiceCallback()"), unity());
    }

    private static final IVerify SILENT = new IVerify.Stub() {
        public void verifyAsync(String appID, String packageName, String publicKey, ICallback callback) {}
    };

    @Test
    public void noAnswerWithinTenSecondsTimesOut() {
        serve(SILENT.asBinder());
        bind();
        assertEquals(VerifyTool.CALL_SUCCESS, VerifyTool.verifyAPPExt(app, "appid", "key"));
        // Worked timing: 9 seconds pass with no report, and one more second reaches ten, when -5
        // arrives as the timeout.
        waitFor(Duration.ofSeconds(9));
        assertEquals(List.of("bound"), answers);
        waitFor(Duration.ofSeconds(1));
        assertEquals(List.of("bound", "verify -5"), answers);
        // Index 1 because the bind message is first in the UnityPlayer log.
        assertEquals("Verifier.verifyAPPCallback(-5)", unity().get(1));
    }

    @Test
    public void deadServiceIsBoundAgainAndThePendingRequestResent() {
        serve(SILENT.asBinder());
        bind();
        VerifyTool.verifyAPPExt(app, "appid", "key");
        // The disconnect is delivered by hand to the one connection made, as if the service
        // process had died.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
        serve(Robolectric.setupService(VerifyService.class).onBind(VERIFY));
        // Worked timing: after 4 seconds there is still one connection, and at 5 seconds a second
        // bind exists, so the rebind is delayed about five seconds.
        waitFor(Duration.ofSeconds(4));
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        waitFor(Duration.ofSeconds(1));
        assertEquals(2, shadowOf(app).getBoundServiceConnections().size());
        // The real service is mapped before the rebind, so the resent pending request is answered
        // with 1 and no new bound report follows.
        waitFor(Duration.ofSeconds(11));
        assertEquals(List.of("bound", "verify 1"), answers);
    }

    @Test
    public void unbindBeforeAnyBindDoesNothing() {
        tool.unbindVerifyService();
        // Unbinding with no earlier bind must not call unbindService at all.
        assertTrue(shadowOf(app).getUnboundServiceConnections().isEmpty());
    }

    @Test
    public void unregisteredCallbackGetsNoReports() {
        VerifyTool.unRegisterCallback(game);
        // verifyAPPExt still returns the code to the caller, but the game callback, now removed,
        // gets no report.
        assertEquals(VerifyTool.BIND_FAILD, VerifyTool.verifyAPPExt(app, "appid", "key"));
        assertTrue(answers.isEmpty());
    }
}
