/*
 * Carries one unit of main-thread work chosen by kind, with target and payload cast to the types
 * that kind expects: 0 is a sign timeout, 1 a message from the fast-unlock port, 2 a successful
 * biometric check, 3 a WebView media permission request, and any other value a save timeout. The
 * port path checks the handshake and the sign or cancel requests, prepares a Signature and stores
 * the SignRequest as the bridge's pending request; kind 2 later finishes that same request.
 * Timeouts and biometric results act only while their request is still the pending one, compared
 * by identity, so late events are ignored.
 */
package app.bridge;

import android.content.pm.PackageManager;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.webkit.PermissionRequest;
import android.webkit.WebMessage;
import android.webkit.WebView;

import app.norbedor.mobile.LauncherActivity;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.regex.Matcher;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageTask implements Runnable {
    /**
     * Selects the branch in run; a target or payload of a type other than the one that branch
     * expects throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object payload;
    public MessageTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override public void run() {
        switch (kind) {
            case 0: {
                // Sign request timed out.
                FastUnlockBridge bridge = (FastUnlockBridge) target;
                SignRequest request = (SignRequest) payload;
                // Identity comparison: a timeout posted for a request that already finished or was
                // replaced does nothing.
                if (bridge.pendingRequest == request) {
                    bridge.cancelPending();
                    bridge.postFailure(request.id, "timeout");
                }
                return;
            }
            case 1: {
                // Message from the page's port.
                FastUnlockBridge bridge = ((PortCallback) target).bridge;
                String url = bridge.webView.getUrl();
                // Every message is dropped unless the WebView is still on the bridge's origin and
                // both a port and a token are set.
                if (WebPermissions.isSameOrigin(bridge.origin, url) && bridge.port != null && bridge.token != null) {
                    WebMessage message = (WebMessage) payload;
                    // Caps the text at 16384 characters and refuses any message that transfers
                    // ports.
                    if (message != null && message.getData() != null && message.getData().length() <= 16384
                            && (message.getPorts() == null || message.getPorts().length == 0)) {
                        String data = message.getData();
                        // Reject escaped or repeated keys before parsing.
                        Matcher keys = FastUnlockBridge.JSON_KEY_PATTERN.matcher(data);
                        HashSet<String> seen = new HashSet<>();
                        while (keys.find()) {
                            String key = keys.group(1);
                            // Any key the pattern yields that contains a backslash, or that was
                            // already seen anywhere in the message, ends processing with no reply.
                            if (key.indexOf('\\') >= 0 || !seen.add(key)) {
                                return;
                            }
                        }
                        JSONObject object;
                        try {
                            object = new JSONObject(message.getData());
                        } catch (JSONException e) {
                            return;
                        }
                        String type = FastUnlockBridge.optStringField(object, "type");
                        // The handshake needs exactly v, type and token, with v equal to 1 and the
                        // bridge's token; otherwise it is ignored without a reply, and later
                        // requests stay blocked.
                        if ("p2pc_fast_unlock_port_v1".equals(type)) {
                            if (FastUnlockBridge.hasExactKeys(object, "v", "type", "token")
                                    && FastUnlockBridge.isVersionOne(object)
                                    && bridge.token.equals(FastUnlockBridge.optStringField(object, "token"))) {
                                bridge.handshakeDone = true;
                            }
                            return;
                        }
                        // Sign and cancel requests need a finished handshake and the same token; a
                        // mismatch is dropped without a reply.
                        if (bridge.handshakeDone && bridge.token.equals(FastUnlockBridge.optStringField(object, "token"))) {
                            if ("sign".equals(type)) {
                                // A sign request with the wrong key set or version, or one that
                                // arrives while another request is pending, gets no reply at all.
                                if (FastUnlockBridge.hasExactKeys(object, "v", "type", "token", "id", "challenge",
                                        "counter", "operation")
                                        && FastUnlockBridge.isVersionOne(object) && bridge.pendingRequest == null) {
                                    String id = FastUnlockBridge.optStringField(object, "id");
                                    String challenge = FastUnlockBridge.optStringField(object, "challenge");
                                    String operation = FastUnlockBridge.optStringField(object, "operation");
                                    // The counter must be an integral number; anything else becomes -1.
                                    Object rawCounter = object.opt("counter");
                                    long counter;
                                    // Example: a Long 5 stays 5, while a Double 5.0 is excluded by
                                    // type and becomes -1, which the range check below rejects.
                                    if (rawCounter instanceof Number && !(rawCounter instanceof Float)
                                            && !(rawCounter instanceof Double)) {
                                        Number number = (Number) rawCounter;
                                        counter = number.longValue();
                                        if (number.doubleValue() != counter) {
                                            counter = -1L;
                                        }
                                    } else {
                                        counter = -1L;
                                    }
                                    validation: {
                                        // Every check in this block must pass; any failure,
                                        // including an undecodable challenge, falls through to the
                                        // rejected reply after the block.
                                        if (id != null && FastUnlockBridge.UUID_PATTERN.matcher(id).matches()
                                                && challenge != null
                                                && FastUnlockBridge.BASE64URL_PATTERN.matcher(challenge).matches()
                                                && challenge.length() <= 64) {
                                            int length;
                                            try {
                                                // Example: 43 base64url characters without padding
                                                // carry 258 bits and decode to 32 bytes, which is
                                                // the exact length required.
                                                length = Base64.getUrlDecoder().decode(challenge).length;
                                            } catch (IllegalArgumentException e) {
                                                break validation;
                                            }
                                            // The counter must fit an unsigned 32-bit range from 1
                                            // to 4294967295, and operation must be register or
                                            // unlock.
                                            if (length == 32 && counter >= 1L && counter <= 4294967295L
                                                    && ("register".equals(operation) || "unlock".equals(operation))) {
                                                byte[] challengeBytes;
                                                try {
                                                    // Decoded again to keep the bytes; here a failed
                                                    // length check reports rejected directly instead of
                                                    // falling through.
                                                    challengeBytes = Base64.getUrlDecoder().decode(challenge);
                                                    if (challengeBytes.length != 32) {
                                                        throw new IllegalArgumentException("challenge length");
                                                    }
                                                } catch (IllegalArgumentException e) {
                                                    bridge.postFailure(id, "rejected");
                                                    return;
                                                }
                                                try {
                                                    // The flag tells getOrCreateSigningKey whether this
                                                    // is a register operation; a null pair is reported
                                                    // as unavailable.
                                                    KeyPair pair = FastUnlockBridge.getOrCreateSigningKey("register".equals(operation));
                                                    if (pair == null) {
                                                        Arrays.fill(challengeBytes, (byte) 0);
                                                        bridge.postFailure(id, "unavailable");
                                                        return;
                                                    }
                                                    Signature signature = Signature.getInstance("SHA256withECDSA");
                                                    signature.initSign(pair.getPrivate());
                                                    // signedData, built from the challenge and counter,
                                                    // is what gets signed after biometric success.
                                                    byte[] signedData = FastUnlockBridge.buildSigningPayload(challengeBytes, counter);
                                                    // The request is stored as pending before
                                                    // requestSignature runs, so later timeout, error and
                                                    // success tasks find it pending by identity.
                                                    bridge.requestSignature(bridge.pendingRequest = new SignRequest(id,
                                                            challengeBytes, signedData, counter, signature, pair.getPublic()));
                                                    return;
                                                } catch (KeyPermanentlyInvalidatedException e) {
                                                    // The challenge bytes are zeroed on each failure
                                                    // path here, since no stored request keeps them.
                                                    Arrays.fill(challengeBytes, (byte) 0);
                                                    // An invalidated key never signs again, so
                                                    // register deletes it for the next register.
                                                    if ("register".equals(operation)) FastUnlockBridge.deleteSigningKey();
                                                    bridge.postFailure(id, "replaced");
                                                    return;
                                                } catch (Exception e) {
                                                    Arrays.fill(challengeBytes, (byte) 0);
                                                    bridge.postFailure(id, "failed");
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                    // Any validation failure ends here with rejected, using the id
                                    // as received.
                                    bridge.postFailure(id, "rejected");
                                }
                                return;
                            }
                            // A cancel needs exactly v, type, token and id, with v equal to 1, and
                            // it only affects the pending request with that id; otherwise nothing
                            // is sent.
                            if ("cancel".equals(type) && FastUnlockBridge.hasExactKeys(object, "v", "type", "token", "id")
                                    && FastUnlockBridge.isVersionOne(object)) {
                                SignRequest pending = bridge.pendingRequest;
                                if (pending != null && pending.id.equals(FastUnlockBridge.optStringField(object, "id"))) {
                                    // The id is taken before cancelPending, so the cancelled reply
                                    // names the request that was pending.
                                    String pendingId = bridge.pendingRequest.id;
                                    bridge.cancelPending();
                                    bridge.postFailure(pendingId, "cancelled");
                                }
                            }
                        }
                    }
                }
                return;
            }
            case 2: {
                // Biometric authentication succeeded: sign and report.
                FastUnlockBridge bridge = ((BiometricCallback) target).bridge;
                SignRequest request = (SignRequest) payload;
                String id = request.id;
                // Only the still-pending request is signed; if the page has left the origin,
                // nothing is sent and the request is left as it is.
                if (bridge.pendingRequest == request) {
                    String url = bridge.webView.getUrl();
                    if (WebPermissions.isSameOrigin(bridge.origin, url)) {
                        Signature signature = request.signature;
                        try {
                            signature.update(request.signedChallenge);
                            byte[] signed = signature.sign();
                            byte[] encoded = request.publicKey.getEncoded();
                            // Accepts a signature of 1 to 256 bytes and an encoded public key of 1
                            // to 4096 bytes; anything else is reported as failed.
                            if (signed.length != 0 && signed.length <= 256 && encoded != null && encoded.length != 0
                                    && encoded.length <= 4096) {
                                // keyHash is the SHA-256 of the encoded public key and is passed
                                // to postSuccess along with the key.
                                byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(encoded);
                                bridge.postSuccess(id, request.counter, signed, encoded, keyHash);
                                // The signature and hash bytes are zeroed after posting, and then
                                // the request is cleared.
                                Arrays.fill(signed, (byte) 0);
                                if (keyHash != null) {
                                    Arrays.fill(keyHash, (byte) 0);
                                }
                                bridge.cancelPending();
                            } else {
                                Arrays.fill(signed, (byte) 0);
                                bridge.cancelPending();
                                bridge.postFailure(id, "failed");
                            }
                        } catch (Exception e) {
                            // Any signing or hashing exception clears the request and reports
                            // failed.
                            bridge.cancelPending();
                            bridge.postFailure(id, "failed");
                        }
                    }
                }
                return;
            }
            case 3: {
                // Media permission request from the page.
                LauncherActivity activity = ((WebChromeHandler) target).activity;
                PermissionRequest request = (PermissionRequest) payload;
                // A grant is possible only when both the WebView page and the request come from
                // the home origin; a null or foreign request is denied at the end.
                if (request != null) {
                    WebView webView = activity.webView;
                    if (webView != null && WebPermissions.isSameOrigin(activity.homeUrl, webView.getUrl())
                            && WebPermissions.isSameOrigin(activity.homeUrl,
                            request.getOrigin() == null ? null : request.getOrigin().toString())) {
                        String[] resources = request.getResources();
                        if (!WebPermissions.isMediaOnly(resources)) {
                            request.deny();
                            return;
                        }
                        // Only one permission request can wait at a time; an older waiting one is
                        // denied and replaced.
                        PermissionGrant previous = activity.pendingPermission;
                        if (previous != null) {
                            activity.pendingPermission = null;
                            PermissionRequest previousRequest = previous.request;
                            if (previousRequest != null) {
                                previousRequest.deny();
                            }
                        }
                        boolean wantsCamera = false;
                        for (String resource : resources) {
                            if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                                wantsCamera = true;
                                break;
                            }
                        }
                        // Each readiness flag is true when that resource is not requested or
                        // Android already granted its permission.
                        boolean cameraReady = !wantsCamera
                                || activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
                        boolean wantsMicrophone = false;
                        for (String resource : resources) {
                            if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                                wantsMicrophone = true;
                                break;
                            }
                        }
                        boolean microphoneReady = !wantsMicrophone
                                || activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
                        // With every needed permission already held, a copy of the requested
                        // resources is granted at once.
                        if (cameraReady && microphoneReady) {
                            request.grant(Arrays.copyOf(resources, resources.length));
                            return;
                        }
                        // Otherwise the request is parked with the home origin, so it can be
                        // resolved after the runtime permission dialog.
                        activity.pendingPermission = new PermissionGrant(request,
                                Arrays.copyOf(resources, resources.length), activity.homeUrl);
                        boolean hasCamera = activity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
                        boolean hasMicrophone = activity.checkSelfPermission("android.permission.RECORD_AUDIO") == PackageManager.PERMISSION_GRANTED;
                        // Example: resources holding only VIDEO_CAPTURE, without the camera
                        // permission, give missing CAMERA, which is requested with code 20051.
                        String[] missing;
                        if (WebPermissions.isMediaOnly(resources)) {
                            ArrayList<String> list = new ArrayList<>(2);
                            if (wantsCamera && !hasCamera) {
                                list.add("android.permission.CAMERA");
                            }
                            if (wantsMicrophone && !hasMicrophone) {
                                list.add("android.permission.RECORD_AUDIO");
                            }
                            missing = list.toArray(new String[0]);
                        } else {
                            missing = new String[0];
                        }
                        // An empty missing list resolves the parked request right away through the
                        // activity.
                        if (missing.length == 0) {
                            activity.resolvePermissionRequest();
                            return;
                        }
                        activity.requestPermissions(missing, 20051);
                        return;
                    }
                }
                if (request != null) {
                    request.deny();
                }
                return;
            }
            default: {
                // Save request timed out.
                FileSaveBridge bridge = (FileSaveBridge) target;
                SaveSession session = bridge.pendingSave;
                if (session != null) {
                    String id = (String) payload;
                    // Only a timeout carrying the pending save's id acts; failPending then reports
                    // failed and removes the session.
                    if (session.request.id.equals(id)) {
                        bridge.failPending(id);
                    }
                }
                return;
            }
        }
    }

}
