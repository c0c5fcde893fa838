/*
 * Drives the shell's fast-unlock bridge from the page's side of a message port and checks its
 * answers. Before each test the launcher activity starts, the newest port posted with the
 * handshake type is taken, and the channel token is echoed back to confirm the port; only then do
 * sign and cancel messages reach the bridge. A sign request opens a biometric prompt that the
 * Robolectric shadow completes or fails, and the main looper must be idled before the answer sits
 * on the page's port. Signed results are verified by rebuilding the payload with
 * FastUnlockBridge.buildSigningPayload and checking the ECDSA signature against the returned
 * public key.
 */
package app.bridge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import app.Page;
import app.norbedor.mobile.LauncherActivity;

import host.AndroidKeyStoreProvider;
import host.Start;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class FastUnlockTest {
    /**
     * Both ids are lowercase; the second one shows that a request or cancel for another id is
     * ignored or answered on its own.
     */
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";
    private static final String OTHER_ID = "7c9e6679-7425-40de-944b-e07fc1f90ae7";

    private LauncherActivity activity;
    private Page page;
    /**
     * The challenge is filled in setup with index*7 (0, 7, 14, ...), so every test signs the same
     * known 32 bytes; the length matters, since a 31-byte challenge is rejected.
     */
    private final byte[] challenge = new byte[32];

    /**
     * The handshake has to come before any sign message, because requests on an unconfirmed port
     * get no answer and open no prompt.
     */
    @Before
    public void launchAndConfirmPort() throws Exception {
        activity = Start.launch(Start.launcherIntent()).get();
        page = Page.of(activity.webView, "p2pc_fast_unlock_port_v1");
        // Page.send puts in the token the shell posted, so this message confirms the port.
        page.send("{\"v\":1,\"type\":\"p2pc_fast_unlock_port_v1\",\"token\":\"{token}\"}");
        for (int index = 0; index < challenge.length; index++) challenge[index] = (byte) (index * 7);
    }

    /**
     * This is URL-safe Base64 with no padding, so a 32-byte challenge becomes 43 characters.
     */
    private static String encode(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /**
     * The challenge, counter and operation are spliced in as raw JSON text, so a test can send
     * malformed values, such as wrong lengths, out-of-range numbers or unknown operations, exactly
     * as it wants them.
     */
    private String sign(String id, String challengeText, String counter, String operation) {
        return "{\"v\":1,\"type\":\"sign\",\"token\":\"{token}\",\"id\":\"" + id + "\",\"challenge\":"
                + challengeText + ",\"counter\":" + counter + ",\"operation\":" + operation + "}";
    }

    /**
     * This is the well-formed form: the encoded challenge and the operation are quoted, and the
     * counter is written as a JSON number.
     */
    private String sign(String id, long counter, String operation) {
        return sign(id, "\"" + encode(challenge) + "\"", Long.toString(counter), "\"" + operation + "\"");
    }

    /**
     * Runs the queued main-looper tasks, so that results posted by the prompt callbacks reach the
     * page's port before the assertions read it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Fails unless the request opened a prompt; it then completes the prompt successfully, idles,
     * and returns the newest message on the port.
     */
    private JSONObject signAndAuthenticate(long counter, String operation) throws Exception {
        page.send(sign(ID, counter, operation));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        return page.last();
    }

    /**
     * The public key comes back as URL-safe Base64 of an X.509 encoding, the signature must verify
     * over the payload rebuilt from the same challenge and counter, and credentialId must equal
     * the SHA-256 of those encoded key bytes.
     */
    private void assertVerified(JSONObject result, long counter) throws Exception {
        assertEquals("sign_result", result.getString("type"));
        assertEquals(ID, result.getString("id"));
        assertEquals("ok", result.getString("status"));
        assertEquals(counter, result.getLong("counter"));
        byte[] publicKeyBytes = Base64.getUrlDecoder().decode(result.getString("publicKey"));
        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        // Using the bridge's own payload builder ties this check to the bridge's byte layout, so
        // both sides change together.
        verifier.update(FastUnlockBridge.buildSigningPayload(challenge, counter));
        assertTrue(verifier.verify(Base64.getUrlDecoder().decode(result.getString("signature"))));
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(publicKeyBytes),
                Base64.getUrlDecoder().decode(result.getString("credentialId")));
    }

    @Test
    public void registerThenUnlockSignWithTheSameKey() throws Exception {
        JSONObject registered = signAndAuthenticate(1, "register");
        assertVerified(registered, 1);

        JSONObject unlocked = signAndAuthenticate(2, "unlock");
        assertVerified(unlocked, 2);
        // Register and unlock return the same public key, which shows that unlock reuses the key
        // register made.
        assertEquals(registered.getString("publicKey"), unlocked.getString("publicKey"));
    }

    @Test
    public void aKeyInvalidatedByEnrollmentIsReplacedByTheNextRegister() throws Exception {
        signAndAuthenticate(1, "register");
        // Enrolling a new biometric after registering is expected to spoil the key: both the
        // unlock and the register that follow answer replaced without the test completing any
        // prompt, and only a later register yields a key that verifies.
        AndroidKeyStoreProvider.enrollBiometric();
        page.send(sign(ID, 2, "unlock"));
        assertEquals("replaced", page.last().getString("status"));
        page.send(sign(ID, 3, "register"));
        assertEquals("replaced", page.last().getString("status"));

        assertVerified(signAndAuthenticate(4, "register"), 4);
    }

    @Test
    public void theHandshakeNeedsTheExactToken() throws Exception {
        // A new page load hands the page a new port whose token is not yet confirmed.
        shadowOf(activity.webView).getWebViewClient()
                .onPageFinished(activity.webView, "https://app.messenger.example/");
        // Page.of takes the newest post of this type, so this is the port handed out by the new
        // page load.
        page = Page.of(activity.webView, "p2pc_fast_unlock_port_v1");
        // A token with one extra character must not confirm the port, so the sign request after it
        // gets no reply and opens no prompt.
        page.send("{\"v\":1,\"type\":\"p2pc_fast_unlock_port_v1\",\"token\":\"{token}x\"}");
        page.send(sign(ID, 1, "register"));
        assertEquals(0, page.count());
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // Sending the exact token confirms the port, and the same request now opens a prompt.
        page.send("{\"v\":1,\"type\":\"p2pc_fast_unlock_port_v1\",\"token\":\"{token}\"}");
        page.send(sign(ID, 1, "register"));
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void malformedRequestsAreRejectedAndOthersGetNoAnswer() throws Exception {
        String challengeText = "\"" + encode(challenge) + "\"";
        // Each entry breaks one rule while everything else stays valid: an uppercase id, a 31-byte
        // challenge, counter 0, counter 4294967296 (2^32, one past the largest unsigned 32-bit
        // value), and an unknown operation.
        String[] malformed = {
            sign("0F8FAD5B-D9CB-469F-A165-70867728950E", challengeText, "1", "\"register\""),
            sign(ID, "\"" + encode(new byte[31]) + "\"", "1", "\"register\""),
            sign(ID, challengeText, "0", "\"register\""),
            sign(ID, challengeText, "4294967296", "\"register\""),
            sign(ID, challengeText, "1", "\"delete\""),
        };
        // Every malformed request has to get exactly one reply, and that reply must be rejected.
        for (String request : malformed) {
            int before = page.count();
            page.send(request);
            assertEquals(before + 1, page.count());
            assertEquals("rejected", page.last().getString("status"));
        }
        int before = page.count();
        // A message with an unknown extra field gets no reply at all, unlike the malformed ones
        // above.
        page.send(sign(ID, 1, "register").replace("}", ",\"extra\":1}"));
        assertEquals(before, page.count());

        // While the first request's prompt is pending, a second request for another id gets no
        // reply, and the first request stays pendingRequest.
        page.send(sign(ID, 1, "register"));
        page.send(sign(OTHER_ID, 2, "register"));
        assertEquals(before, page.count());
        assertEquals(ID, activity.fastUnlock.pendingRequest.id);
    }

    @Test
    public void cancelAnswersOnlyThePendingRequest() throws Exception {
        page.send(sign(ID, 1, "register"));
        // A cancel naming an id other than the pending one is ignored without any reply.
        page.send("{\"v\":1,\"type\":\"cancel\",\"token\":\"{token}\",\"id\":\"" + OTHER_ID + "\"}");
        assertEquals(0, page.count());

        // A cancel for the pending id answers cancelled and clears pendingRequest.
        page.send("{\"v\":1,\"type\":\"cancel\",\"token\":\"{token}\",\"id\":\"" + ID + "\"}");
        assertEquals("cancelled", page.last().getString("status"));
        assertNull(activity.fastUnlock.pendingRequest);
    }

    @Test
    public void promptErrorsMapByCode() throws Exception {
        page.send(sign(ID, 1, "register"));
        // A user cancel maps to cancelled. After that request is answered, a new request for
        // another id can start, and its lockout error maps to failed with that id.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "cancelled by user");
        idle();
        assertEquals("cancelled", page.last().getString("status"));

        page.send(sign(OTHER_ID, 2, "register"));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "locked out");
        idle();
        assertEquals(OTHER_ID, page.last().getString("id"));
        assertEquals("failed", page.last().getString("status"));
    }

    @Test
    public void anUnansweredPromptTimesOut() throws Exception {
        page.send(sign(ID, 1, "register"));
        // There is no answer at 64 seconds but a timeout by 66, so the prompt's limit falls
        // between those two marks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(64));
        assertEquals(0, page.count());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("timeout", page.last().getString("status"));
    }

    @Test
    public void unlockBeforeRegisterIsUnavailable() throws Exception {
        // With no key registered yet, unlock answers unavailable.
        page.send(sign(ID, 1, "unlock"));
        assertEquals("unavailable", page.last().getString("status"));
    }
}
