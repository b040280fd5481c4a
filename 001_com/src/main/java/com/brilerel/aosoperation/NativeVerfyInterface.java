/*
 * Callbacks the game implements to receive verification result codes and notice that the verify
 * service is bound.
 */
package com.brilerel.aosoperation;

/**
 * The game's side of app verification: the game hands in its implementation through
 * VerifyTool.registerCallback.
 */
public interface NativeVerfyInterface {
    void verifyCallback(int code);

    void bindSuccessCallback();
}
