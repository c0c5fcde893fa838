/*
 * Checks a loopback relay allocation reported for one peer and, if it still matches that peer's
 * session, forwards its credentials and endpoints to the page as a signaling envelope. The task
 * holds every reported value. run() reaches the manager through the listener, looks up the session
 * by peer id, and checks epoch, generation, expiry, port and endpoints before sending. A mismatch
 * with stored session state goes to rejectPeer, which drops the session only when its generation
 * matches. A malformed allocation or a send that is not accepted goes to fail, which always
 * removes it.
 */
package app.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public final class DirectAllocationTask implements Runnable {
    public final HostListener listener;
    public final String peerId;
    public final long generation;
    public final String address;
    public final long port;
    public final String username;
    public final String password;
    public final long expiresAt;
    public final String localEndpointJson;
    public final String remoteEndpointJson;

    /**
     * Values are stored as given; all validation waits until run().
     */
    public DirectAllocationTask(
            HostListener listener,
            String peerId,
            long generation,
            String address,
            long port,
            String username,
            String password,
            long expiresAt,
            String localEndpointJson,
            String remoteEndpointJson) {
        this.listener = listener;
        this.peerId = peerId;
        this.generation = generation;
        this.address = address;
        this.port = port;
        this.username = username;
        this.password = password;
        this.expiresAt = expiresAt;
        this.localEndpointJson = localEndpointJson;
        this.remoteEndpointJson = remoteEndpointJson;
    }

    @Override
    public void run() {
        // The listener's target is taken to be the manager; any other target makes this cast throw
        // ClassCastException.
        NativeDirectManager manager = (NativeDirectManager) this.listener.target;
        // With its own epoch passed in, isCurrent only needs that epoch to be nonzero, equal to
        // the signaling generation and tied to a same-origin page. After reset the epoch is 0, so
        // a late allocation is dropped without touching any session.
        if (!manager.isCurrent(manager.epoch)) {
            return;
        }
        PeerSession session = manager.sessions.get(peerId);
        // The allocation may not outlive the session: its expiry must not exceed session.expiresAt
        // or expiryLimit, and both endpoints must already be recorded. The port is range-checked
        // while still a long, since casting 4_294_967_297 to int would give 1.
        if (session == null
                || session.generation != generation
                || session.localEndpoint == null
                || session.remoteEndpoint == null
                || expiresAt > session.expiresAt
                || expiresAt > session.expiryLimit
                || port < 1
                || port > 65_535) {
            manager.rejectPeer(manager.epoch, peerId, generation);
            return;
        }
        // Lossless, because port is within 1..65_535 here.
        int safePort = (int) port;
        long now = System.currentTimeMillis();
        // Credentials and both endpoint JSON strings must be well formed, and the endpoints must
        // match the ones stored on the session; failing this reports "invalid-direct-allocation"
        // through fail.
        if (!DirectPeerBridge.isValidLoopbackSession(
                address, safePort, username, password, expiresAt, now)
                || !DirectPeerBridge.isValidEndpointJson(localEndpointJson)
                || remoteEndpointJson == null
                || !DirectPeerBridge.isValidEndpointJson(remoteEndpointJson)
                || !DirectPeerBridge.sameEndpoint(localEndpointJson, session.localEndpoint)
                || !DirectPeerBridge.sameEndpoint(remoteEndpointJson, session.remoteEndpoint)) {
            manager.fail(manager.epoch, session, "invalid-direct-allocation");
            return;
        }
        // The epoch is captured once, so the currency check and the post use the same value.
        long requestEpoch = manager.epoch;
        DirectPeerBridge signaling = manager.signaling;
        // Stays false on every path that does not reach an accepted post, so each such path ends
        // in fail below.
        boolean accepted = false;
        if (signaling.isCurrent(requestEpoch)) {
            String expectedPeer = session.fromPeer;
            long expectedGeneration = session.generation;
            long sendNow = System.currentTimeMillis();
            // Peer id and generation come from the session, not from the task, and the loopback
            // credentials are checked again against a fresh clock reading just before sending.
            if (DirectPeerBridge.isValidPeerId(expectedPeer)
                    && DirectPeerBridge.isValidGeneration(expectedGeneration)
                    && DirectPeerBridge.isValidLoopbackSession(
                            address, safePort, username, password, expiresAt, sendNow)
                    && DirectPeerBridge.isValidEndpointJson(localEndpointJson)
                    && DirectPeerBridge.isValidEndpointJson(remoteEndpointJson)) {
                try {
                    JSONObject credentials = new JSONObject();
                    credentials.put("address", address);
                    credentials.put("port", safePort);
                    credentials.put("username", username);
                    credentials.put("password", password);
                    credentials.put("expiresAt", expiresAt);
                    JSONObject envelope = signaling.createEnvelope("native-direct-loopback-ice-v1");
                    envelope.put("peerId", expectedPeer);
                    envelope.put("generation", expectedGeneration);
                    envelope.put("credentials", credentials);
                    // The endpoint strings are reparsed so they are embedded as JSON objects, not
                    // as quoted strings.
                    envelope.put("advertisedLocalEndpoint", new JSONObject(localEndpointJson));
                    envelope.put("selectedRemoteEndpoint", new JSONObject(remoteEndpointJson));
                    accepted = signaling.postMessage(envelope.toString(), requestEpoch);
                } catch (JSONException | RuntimeException failure) {
                    // accepted stays false, so the session still fails below after the generation
                    // reset.
                    signaling.resetGeneration(requestEpoch);
                }
            }
        }
        if (!accepted) {
            // Also reached when signaling was no longer current or the second validation failed,
            // not only when the post was refused.
            manager.fail(manager.epoch, session, "allocation-send-failed");
        }
    }
}
