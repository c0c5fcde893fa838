/*
 * Holds one fast-unlock sign request between validation and biometric success: the raw challenge,
 * the payload to sign, the counter, a Signature already initialized with the private key, and the
 * public key whose encoding is sent with the result.
 */
package app.bridge;

import android.os.CancellationSignal;

import java.security.PublicKey;
import java.security.Signature;

/** One pending fast-unlock sign request. */
public final class SignRequest {
    public final String id;
    public final byte[] challenge;
    public final byte[] signedChallenge;
    public final long counter;
    public final Signature signature;
    public final PublicKey publicKey;
    public CancellationSignal cancellation;

    public SignRequest(String id, byte[] challenge, byte[] signedChallenge, long counter,
                Signature signature, PublicKey publicKey) {
        this.id = id;
        this.challenge = challenge;
        this.signedChallenge = signedChallenge;
        this.counter = counter;
        this.signature = signature;
        this.publicKey = publicKey;
    }
}
