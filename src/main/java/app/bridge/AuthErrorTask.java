/*
 * Runs on the main thread after a biometric error and ends the sign request only if it is still
 * the bridge's pending request, compared by identity, so an error that arrives after a timeout,
 * cancel or success posts nothing.
 */
package app.bridge;

import android.hardware.biometrics.BiometricPrompt;

/** Reports user or system cancels as "cancelled" and every other error as "failed". */
public final class AuthErrorTask implements Runnable {
    public final BiometricCallback callback;
    public final SignRequest request;
    public final int code;
    public AuthErrorTask(BiometricCallback callback, SignRequest request, int code) {
        this.callback = callback; this.request = request; this.code = code;
    }
    @Override public void run() {
        FastUnlockBridge bridge = callback.bridge;
        if (bridge.pendingRequest == this.request) {
            bridge.cancelPending();
            bridge.postFailure(this.request.id, code == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                    || code == BiometricPrompt.BIOMETRIC_ERROR_CANCELED ? "cancelled" : "failed");
        }
    }
}
