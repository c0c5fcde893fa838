/*
 * Runs a signing exchange with a page at one exact origin over a private WebMessage channel. start
 * creates the channel, posts one end to that origin with a fresh random token, and ignores every
 * later message until the page echoes that token in a handshake. A valid sign request loads or
 * creates an AndroidKeyStore EC key and opens a BiometricPrompt that unlocks a Signature over a
 * context string, the challenge and a counter, and the result or a failure status goes back on the
 * same port. Port callbacks are re-posted to the main looper, at most one request is pending at a
 * time, and clearPending and cancel cancel the prompt, drop the timeout and wipe buffers.
 */
package app.norbedor.mobile;

import android.app.Activity;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.bridge.WebPermissions;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The native side of the fast-unlock port boundary. It is intentionally not a
 * JavaScript interface: page content can acquire the port only when the native
 * side creates it and sends it to the already-loaded exact origin.
 */
final class FastUnlockBridge {
    static final int VERSION = 1;
    static final String PORT_HANDSHAKE = "p2pc_fast_unlock_port_v1";
    static final String SIGN_REQUEST = "sign";
    static final String SIGN_RESULT = "sign_result";
    static final String CANCEL = "cancel";
    /**
     * A challenge must decode to 32 bytes, which is 43 base64url characters without padding.
     */
    static final int CHALLENGE_BYTES = 32;
    static final int MAX_MESSAGE_CHARS = 16 * 1024;
    static final int MAX_SIGNATURE_BYTES = 256;
    static final int MAX_PUBLIC_KEY_BYTES = 4 * 1024;
    static final String ANDROID_CONTEXT = "p2pcommunicator:fast-unlock:android:v1";
    private static final String KEY_ALIAS = "norbedor.fast-unlock.ec.v1";
    private static final int KEY_AUTHENTICATORS =
            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL;
    private static final int PROMPT_AUTHENTICATORS =
            BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    /**
     * Request ids must be lowercase UUID-shaped text (8-4-4-4-12 hex groups), so an uppercase id
     * is rejected.
     */
    private static final Pattern SAFE_ID = Pattern.compile("^[0-9a-f]{8}-(?:[0-9a-f]{4}-){3}[0-9a-f]{12}$");
    private static final Pattern BASE64URL = Pattern.compile("^[A-Za-z0-9_-]+$");
    /**
     * Matches a quoted string followed by optional whitespace and a colon, which is how
     * hasDuplicateKeys picks out object keys in the raw message text.
     */
    private static final Pattern JSON_KEY = Pattern.compile("\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"\\s*:");

    private final Activity activity;
    private final WebView webView;
    private final String origin;
    /**
     * Port callbacks and prompt callbacks are all re-posted here, so the session fields below are
     * read and written only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * nativePort and token are set together by start and cleared together by cancel, and each
     * reply needs both to be non-null.
     */
    private WebMessagePort nativePort;
    private String token;
    private boolean handshakeComplete;
    /**
     * The single in-flight request; callbacks compare against it by identity so that a stale
     * prompt or timeout does nothing once it has changed.
     */
    private PendingSign pending;
    private Runnable pendingTimeout;

    FastUnlockBridge(Activity activity, WebView webView, String origin) {
        this.activity = activity;
        this.webView = webView;
        this.origin = origin;
    }

    void start() {
        // Closes any earlier channel and wipes any pending request first, so a restart never
        // leaves two live ports or two tokens.
        cancel();
        if (!isExactOrigin()) {
            return;
        }
        final WebMessagePort[] ports;
        try {
            // If the channel cannot be created, the bridge stays closed and has no port.
            ports = webView.createWebMessageChannel();
        } catch (RuntimeException ex) {
            return;
        }
        // The app keeps ports[0]; ports[1] is transferred to the page in the handshake below.
        nativePort = ports[0];
        token = randomToken();
        // A new channel must be confirmed again by the page echoing the new token before any sign
        // or cancel is handled.
        handshakeComplete = false;
        nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override
            public void onMessage(WebMessagePort port, WebMessage message) {
                mainHandler.post(() -> handleMessage(message));
            }
        });
        final JSONObject handshake = new JSONObject();
        try {
            handshake.put("v", VERSION);
            handshake.put("type", PORT_HANDSHAKE);
            handshake.put("token", token);
            // The target origin passed here means the port is delivered only if the loaded page
            // has that origin.
            webView.postWebMessage(
                    new WebMessage(handshake.toString(), new WebMessagePort[] { ports[1] }),
                    Uri.parse(origin)
            );
        } catch (JSONException | RuntimeException ex) {
            cancel();
        }
    }

    void cancel() {
        clearPending();
        handshakeComplete = false;
        token = null;
        final WebMessagePort port = nativePort;
        nativePort = null;
        if (port != null) {
            try {
                port.close();
            } catch (RuntimeException ignored) {
                // Teardown must not let a closed WebView keep state alive.
            }
        }
    }

    private void handleMessage(WebMessage message) {
        // Origin is checked again on every message because the WebView may have navigated since
        // start. Messages over 16,384 characters, messages that carry ports, and raw text with a
        // repeated or backslash-escaped key are all dropped without a reply.
        if (!isExactOrigin()
                || nativePort == null
                || token == null
                || message == null
                || message.getData() == null
                || message.getData().length() > MAX_MESSAGE_CHARS
                || (message.getPorts() != null && message.getPorts().length != 0)
                || hasDuplicateKeys(message.getData())) {
            return;
        }
        final JSONObject object;
        try {
            object = new JSONObject(message.getData());
        } catch (JSONException ex) {
            return;
        }
        final String type = string(object, "type");
        if (PORT_HANDSHAKE.equals(type)) {
            // The handshake must have exactly v, type and token, version 1 and the current token;
            // any other handshake is silently ignored, and the flag stays false.
            if (exactKeys(object, "v", "type", "token") && isVersion(object)
                    && token.equals(string(object, "token"))) {
                handshakeComplete = true;
            }
            return;
        }
        // Every other message type needs a completed handshake and the token again; unknown types
        // fall through with no reply.
        if (!handshakeComplete || !token.equals(string(object, "token"))) {
            return;
        }
        if (SIGN_REQUEST.equals(type)) {
            handleSignRequest(object);
        } else if (CANCEL.equals(type)) {
            handleCancel(object);
        }
    }

    private void handleSignRequest(JSONObject object) {
        // A second request while one is pending gets no reply at all, because this returns before
        // any sendFailure.
        if (!exactKeys(object, "v", "type", "token", "id", "challenge", "counter", "operation")
                || !isVersion(object) || pending != null) {
            return;
        }
        final String id = string(object, "id");
        final String encodedChallenge = string(object, "challenge");
        final String operation = string(object, "operation");
        final long counter = longValue(object, "counter");
        // longValue returns -1 for a missing or non-integer counter, so it fails the 1 to
        // 0xFFFFFFFF range, the range that fits the four counter bytes in signedBytes. If the id
        // itself is missing, sendFailure sends nothing.
        if (id == null || !SAFE_ID.matcher(id).matches()
                || !isValidChallenge(encodedChallenge)
                || counter < 1 || counter > 0xFFFF_FFFFL
                || (!"register".equals(operation) && !"unlock".equals(operation))) {
            sendFailure(id, "rejected");
            return;
        }
        final byte[] challenge;
        try {
            challenge = decodeChallenge(encodedChallenge);
        } catch (IllegalArgumentException ex) {
            sendFailure(id, "rejected");
            return;
        }
        try {
            // Only register may create a key; unlock with no stored key gets "unavailable".
            final KeyPair keyPair = loadOrCreateKey("register".equals(operation));
            if (keyPair == null) {
                wipe(challenge);
                sendFailure(id, "unavailable");
                return;
            }
            final Signature signature = Signature.getInstance("SHA256withECDSA");
            // initSign is where an invalidated key throws KeyPermanentlyInvalidatedException. The
            // key needs user authentication, so the signer is used only after the prompt succeeds.
            signature.initSign(keyPair.getPrivate());
            final byte[] signed = signedBytes(challenge, counter);
            // From here the pending request owns the challenge and signed buffers, and
            // clearPending wipes them.
            pending = new PendingSign(id, challenge, signed, counter, signature, keyPair.getPublic());
            authenticate(pending);
        } catch (KeyPermanentlyInvalidatedException ex) {
            wipe(challenge);
            // An invalidated key never signs again, so register deletes it for the next register.
            if ("register".equals(operation)) app.bridge.FastUnlockBridge.deleteSigningKey();
            sendFailure(id, "replaced");
        } catch (Exception ex) {
            wipe(challenge);
            sendFailure(id, "failed");
        }
    }

    private void authenticate(PendingSign request) {
        try {
            final CancellationSignal cancellation = new CancellationSignal();
            request.cancellation = cancellation;
            cancelPendingTimeout();
            // Fires after 65,000 ms and answers "timeout" only if this request is still the
            // pending one.
            pendingTimeout = () -> {
                if (pending == request) {
                    clearPending();
                    sendFailure(request.id, "timeout");
                }
            };
            mainHandler.postDelayed(pendingTimeout, 65_000L);
            final BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(request.signer);
            final BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                    .setTitle(activity.getString(R.string.fast_unlock_prompt_title))
                    .setSubtitle(activity.getString(R.string.fast_unlock_prompt_subtitle))
                    .setAllowedAuthenticators(PROMPT_AUTHENTICATORS)
                    .build();
            // Callbacks arrive on the main executor and are re-posted to mainHandler, so they run
            // after any state change already queued there.
            prompt.authenticate(crypto, cancellation, activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        mainHandler.post(() -> completeSignature(request));
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        mainHandler.post(() -> {
                            if (pending == request) {
                                clearPending();
                                // Only user or system cancellation maps to "cancelled"; every
                                // other prompt error is reported as "failed".
                                sendFailure(request.id,
                                        (errorCode == BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED
                                                || errorCode == BiometricPrompt.BIOMETRIC_ERROR_CANCELED)
                                                ? "cancelled" : "failed");
                            }
                        });
                    }
                });
        } catch (RuntimeException ex) {
            clearPending();
            sendFailure(request.id, "failed");
        }
    }

    private void completeSignature(PendingSign request) {
        // Rechecks that this request is still current and that the page has not navigated away
        // before signing anything.
        if (pending != request || !isExactOrigin()) {
            return;
        }
        try {
            // Signs the 74-byte buffer from signedBytes with the signer that the successful prompt
            // unlocked.
            request.signer.update(request.signed);
            final byte[] signature = request.signer.sign();
            // getEncoded on the key's public key yields the encoded form that the page receives
            // and that credentialId hashes.
            final byte[] publicKey = request.publicKey.getEncoded();
            // Bounds the reply sizes: the signature must be 1 to 256 bytes and the encoded public
            // key 1 to 4,096 bytes, otherwise the request fails.
            if (signature.length == 0
                    || signature.length > MAX_SIGNATURE_BYTES
                    || publicKey == null
                    || publicKey.length == 0
                    || publicKey.length > MAX_PUBLIC_KEY_BYTES) {
                wipe(signature);
                clearPending();
                sendFailure(request.id, "failed");
                return;
            }
            // credentialId is the 32-byte SHA-256 of the encoded public key, so it stays the same
            // for as long as the key exists.
            final byte[] credentialId = sha256(publicKey);
            sendSuccess(request.id, request.counter, signature, publicKey, credentialId);
            wipe(signature);
            wipe(credentialId);
            // Cleared only after the reply is posted, because clearPending wipes challenge and
            // signed.
            clearPending();
        } catch (Exception ex) {
            clearPending();
            sendFailure(request.id, "failed");
        }
    }

    private void handleCancel(JSONObject object) {
        // Cancels only the current request and only when the id matches; any other cancel is
        // ignored.
        if (!exactKeys(object, "v", "type", "token", "id") || !isVersion(object)
                || pending == null || !pending.id.equals(string(object, "id"))) {
            return;
        }
        // The id is copied first because clearPending sets pending to null.
        final String id = pending.id;
        clearPending();
        sendFailure(id, "cancelled");
    }

    private void sendSuccess(
            String id,
            long counter,
            byte[] signature,
            byte[] publicKey,
            byte[] credentialId
    ) {
        // Without an open port and token, a result has nowhere to go and is dropped.
        if (nativePort == null || token == null) {
            return;
        }
        final JSONObject object = new JSONObject();
        try {
            object.put("v", VERSION);
            object.put("type", SIGN_RESULT);
            object.put("token", token);
            object.put("id", id);
            object.put("status", "ok");
            object.put("counter", counter);
            // Binary fields are sent as base64url without padding, the same encoding used for the
            // challenge and token.
            object.put("signature", encode(signature));
            object.put("publicKey", encode(publicKey));
            object.put("credentialId", encode(credentialId));
            nativePort.postMessage(new WebMessage(object.toString()));
        } catch (JSONException | RuntimeException ignored) {
            // If the page disappeared, ownership returns to teardown.
        }
    }

    private void sendFailure(String id, String status) {
        // A null id means nothing to correlate a reply with, so no failure is sent.
        if (nativePort == null || token == null || id == null) {
            return;
        }
        final JSONObject object = new JSONObject();
        try {
            object.put("v", VERSION);
            object.put("type", SIGN_RESULT);
            object.put("token", token);
            object.put("id", id);
            object.put("status", status);
            nativePort.postMessage(new WebMessage(object.toString()));
        } catch (JSONException | RuntimeException ignored) {
            // Nothing durable was requested.
        }
    }

    private void clearPending() {
        final PendingSign request = pending;
        // Nulls pending before anything else so that callbacks checking pending == request become
        // no-ops; calling this again with nothing pending only clears the timeout.
        pending = null;
        cancelPendingTimeout();
        if (request == null) {
            return;
        }
        if (request.cancellation != null) {
            try {
                request.cancellation.cancel();
            } catch (RuntimeException ignored) {
                // A stale/cancelled prompt must not stop cleanup.
            }
        }
        // Zeroes the challenge and the signed buffer once the request ends by any path.
        wipe(request.challenge);
        wipe(request.signed);
    }

    private void cancelPendingTimeout() {
        if (pendingTimeout != null) {
            mainHandler.removeCallbacks(pendingTimeout);
            pendingTimeout = null;
        }
    }

    private KeyPair loadOrCreateKey(boolean create) throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore must be loaded with null before keys can be read.
        keyStore.load(null);
        final Key existingKey = keyStore.getKey(KEY_ALIAS, null);
        if (existingKey != null) {
            final Certificate certificate = keyStore.getCertificate(KEY_ALIAS);
            final CertificateHolder holder = certificate(certificate);
            // An existing key without a certificate public key, or one that is not a PrivateKey,
            // is treated like an invalidated key, so register deletes it and answers "replaced".
            if (holder == null || !(existingKey instanceof PrivateKey)) {
                throw new KeyPermanentlyInvalidatedException();
            }
            return new KeyPair(holder.publicKey, (PrivateKey) existingKey);
        }
        if (!create) {
            return null;
        }
        final KeyPairGenerator generator = KeyPairGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_EC,
                "AndroidKeyStore");
        // P-256 signing key with a SHA-256 digest. A timeout of 0 requires authentication for each
        // use, by strong biometric or device credential, and enrolling a new biometric invalidates
        // the key.
        final KeyGenParameterSpec specification = new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setUserAuthenticationRequired(true)
                .setUserAuthenticationParameters(
                        0,
                        KEY_AUTHENTICATORS)
                .setInvalidatedByBiometricEnrollment(true)
                .build();
        generator.initialize(specification);
        return generator.generateKeyPair();
    }

    private static CertificateHolder certificate(Certificate certificate) {
        return (certificate == null || certificate.getPublicKey() == null)
                ? null : new CertificateHolder(certificate.getPublicKey());
    }

    private boolean isExactOrigin() {
        // Compares against the WebView's current URL, not the one at start.
        return WebPermissions.isSameOrigin(origin, webView.getUrl());
    }

    /**
     * Layout is the UTF-8 context (38 bytes), then the 32-byte challenge, then the counter as 4
     * big-endian bytes, 74 bytes in all; counter 258 ends the buffer with 00 00 01 02.
     */
    static byte[] signedBytes(byte[] challenge, long counter) {
        final byte[] context = ANDROID_CONTEXT.getBytes(StandardCharsets.UTF_8);
        final byte[] result = new byte[context.length + challenge.length + 4];
        System.arraycopy(context, 0, result, 0, context.length);
        System.arraycopy(challenge, 0, result, context.length, challenge.length);
        final int offset = context.length + challenge.length;
        result[offset] = (byte) (counter >>> 24);
        result[offset + 1] = (byte) (counter >>> 16);
        result[offset + 2] = (byte) (counter >>> 8);
        result[offset + 3] = (byte) counter;
        return result;
    }

    private static byte[] sha256(byte[] value) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(value);
    }

    static boolean isValidChallenge(String value) {
        // The pattern forbids '=' padding, and the 64-character cap bounds decode work. A
        // 44-character input decodes to 33 bytes and fails the length check.
        if (value == null || !BASE64URL.matcher(value).matches() || value.length() > 64) {
            return false;
        }
        try {
            return Base64.getUrlDecoder().decode(value).length == CHALLENGE_BYTES;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    static byte[] decodeChallenge(String value) {
        final byte[] decoded = Base64.getUrlDecoder().decode(value);
        if (decoded.length != CHALLENGE_BYTES) {
            throw new IllegalArgumentException("challenge length");
        }
        return decoded;
    }

    private static String encode(byte[] value) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    private static String randomToken() {
        // 32 random bytes encode to a 43-character base64url token.
        final byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        final String result = encode(random);
        wipe(random);
        return result;
    }

    private static String string(JSONObject object, String key) {
        final Object value = object.opt(key);
        // Only real JSON strings count; a number in a string field reads as null.
        return value instanceof String ? (String) value : null;
    }

    private static long longValue(JSONObject object, String key) {
        final Object value = object.opt(key);
        // Floating values such as 5.0 are rejected, and -1 is the failure value, which every
        // caller's range check refuses; 5 gives 5, while "5" gives -1.
        if (!(value instanceof Number) || value instanceof Float || value instanceof Double) {
            return -1L;
        }
        final long longResult = ((Number) value).longValue();
        return ((Number) value).doubleValue() == longResult ? longResult : -1L;
    }

    private static boolean isVersion(JSONObject object) {
        final Object value = object.opt("v");
        return value instanceof Number
                && !(value instanceof Float)
                && !(value instanceof Double)
                && ((Number) value).longValue() == VERSION;
    }

    private static boolean exactKeys(JSONObject object, String... expected) {
        // JSONObject keys are unique, so the same count plus every key being allowed means the key
        // set is exactly the expected one.
        if (object.length() != expected.length) {
            return false;
        }
        final Set<String> allowed = new HashSet<>();
        for (String key : expected) {
            allowed.add(key);
        }
        final Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            if (!allowed.contains(iterator.next())) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasDuplicateKeys(String raw) {
        final Matcher matcher = JSON_KEY.matcher(raw);
        final Set<String> keys = new HashSet<>();
        while (matcher.find()) {
            final String key = matcher.group(1);
            // Keys are collected across nested objects too, so {"a":1,"b":{"a":2}} counts as a
            // duplicate, and any key containing an escape is rejected outright.
            if (key.indexOf('\\') >= 0 || !keys.add(key)) {
                return true;
            }
        }
        return false;
    }

    private static void wipe(byte[] value) {
        if (value != null) {
            Arrays.fill(value, (byte) 0);
        }
    }

    /**
     * Holds one request's data from sign request until clearPending; cancellation is filled in by
     * authenticate.
     */
    private static final class PendingSign {
        final String id;
        final byte[] challenge;
        final byte[] signed;
        final long counter;
        final Signature signer;
        final PublicKey publicKey;
        CancellationSignal cancellation;

        PendingSign(String id, byte[] challenge, byte[] signed, long counter,
                Signature signer, PublicKey publicKey) {
            this.id = id;
            this.challenge = challenge;
            this.signed = signed;
            this.counter = counter;
            this.signer = signer;
            this.publicKey = publicKey;
        }
    }

    private static final class CertificateHolder {
        final PublicKey publicKey;

        CertificateHolder(PublicKey publicKey) {
            this.publicKey = publicKey;
        }
    }
}
