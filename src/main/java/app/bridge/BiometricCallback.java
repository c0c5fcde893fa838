/*
 * Receives biometric outcomes and re-posts each one to the bridge's main handler, carrying the
 * request this callback was created for: success becomes a kind 2 MessageTask that signs, and
 * errors go to AuthErrorTask.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

/** Hands biometric results for one sign request to the main thread. */
public final class BiometricCallback extends BiometricPrompt.AuthenticationCallback {
    public final FastUnlockBridge bridge;
    public final SignRequest request;
    public BiometricCallback(FastUnlockBridge bridge, SignRequest request) {
        this.bridge = bridge;
        this.request = request;
    }

    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
        bridge.mainHandler.post(new MessageTask(this, request, 2));
    }

    @Override public void onAuthenticationError(int code, CharSequence message) {
        bridge.mainHandler.post(new AuthErrorTask(this, request, code));
    }
}
