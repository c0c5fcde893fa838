// Stand-in for the engine's native library (libgojni) behind tallanor.MobileEngine. It answers as
// the engine does, computing everything from its input: start binds one UDP socket for a peer and
// sends this side's descriptor; the remote's descriptor selects its first endpoint and yields the
// probe-selected signal, loopback credentials and "connected". No STUN server is contacted and
// nothing is sent on the socket.
package host;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import tallanor.Listener;
import tallanor.MobileEngine;

@Implements(value = MobileEngine.class, isInAndroidSdk = false)
public class ShadowMobileEngine {
    private static final AtomicInteger nextRefnum = new AtomicInteger(1);
    private static final SecureRandom random = new SecureRandom();

    /** One started peer: its socket, its own endpoint and the fields its signals repeat. */
    private static final class Peer {
        DatagramSocket socket;
        JSONObject endpoint;
        String from;
        String to;
        String fromIncarnationId;
        String toIncarnationId;
        String attemptToken;
        String capability;
        long generation;
        long expiresAt;
    }

    private final HashMap<String, Peer> peers = new HashMap<>();
    private Listener listener;
    private String localAddressHint;
    private boolean stopped;

    @Implementation
    protected static int __NewMobileEngine() {
        return nextRefnum.getAndIncrement();
    }

    @Implementation
    protected synchronized boolean isAvailable() {
        return !stopped;
    }

    @Implementation
    protected synchronized void setListener(Listener listener) {
        this.listener = listener;
    }

    @Implementation
    protected synchronized void setPortMappingHints(String gateway, String localAddress) {
        localAddressHint = localAddress;
    }

    @Implementation
    protected synchronized void start(String peerId, String from, String to,
            String fromIncarnationId, String toIncarnationId, String attemptToken, String eventId,
            String capability, long generation, long expiresAt, String stunUrlsJson) {
        if (stopped) throw new IllegalStateException("engine closed");
        if (peers.containsKey(peerId)) throw new IllegalStateException("peer already active");
        checkStunUrls(stunUrlsJson);
        if (expiresAt <= System.currentTimeMillis()) {
            throw new IllegalArgumentException("descriptor expiry is not in the future");
        }
        String address = localAddressHint != null ? localAddressHint : machineAddress();
        Peer peer = new Peer();
        try {
            peer.socket = new DatagramSocket(0);
        } catch (SocketException error) {
            throw new IllegalStateException("bind udp socket: " + error.getMessage());
        }
        try {
            peer.endpoint = new JSONObject().put("type", "host").put("address", address)
                    .put("port", peer.socket.getLocalPort()).put("transport", "udp");
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
        // Signals this side authors go from this side (to) back to the remote (from).
        peer.from = to;
        peer.to = from;
        peer.fromIncarnationId = toIncarnationId;
        peer.toIncarnationId = fromIncarnationId;
        peer.attemptToken = attemptToken;
        peer.capability = capability;
        peer.generation = generation;
        peer.expiresAt = expiresAt;
        peers.put(peerId, peer);
        if (listener != null) {
            listener.onStatus(peerId, generation, "probing", null);
            listener.onSignal(peerId, generation,
                    signal(peer, "descriptor", new JSONArray().put(peer.endpoint)));
        }
    }

    @Implementation
    protected synchronized void acceptRemoteSignal(String peerId, long generation,
            String encodedSignal) throws JSONException {
        Peer peer = peers.get(peerId);
        if (peer == null || peer.generation != generation) {
            throw new IllegalStateException("no active peer " + peerId + " at that generation");
        }
        JSONObject remote = new JSONObject(encodedSignal);
        String state = remote.getString("state");
        if ("retire".equals(state)) {
            forget(peerId);
            if (listener != null) listener.onStatus(peerId, generation, "retired", null);
        } else if ("descriptor".equals(state)) {
            JSONObject selected = remote.getJSONArray("endpoints").getJSONObject(0);
            if (listener == null) return;
            listener.onSignal(peerId, generation, signal(peer, "probe-selected",
                    new JSONArray().put(peer.endpoint).put(selected)));
            listener.onLoopback(peerId, generation, "127.0.0.1", peer.socket.getLocalPort(),
                    randomText(), randomText(), peer.expiresAt, peer.endpoint.toString(),
                    selected.toString());
            listener.onStatus(peerId, generation, "connected", null);
        }
    }

    @Implementation
    protected synchronized void retire(String peerId, long generation) {
        Peer peer = peers.get(peerId);
        if (peer != null && peer.generation == generation) forget(peerId);
    }

    @Implementation
    protected synchronized void stop() {
        for (String peerId : peers.keySet().toArray(new String[0])) forget(peerId);
        stopped = true;
    }

    private void forget(String peerId) {
        peers.remove(peerId).socket.close();
    }

    private static void checkStunUrls(String stunUrlsJson) {
        try {
            JSONArray urls = new JSONArray(stunUrlsJson);
            if (urls.length() < 1 || urls.length() > 4) throw new JSONException("count");
            for (int index = 0; index < urls.length(); index++) {
                if (!urls.getString(index).startsWith("stun:")) throw new JSONException("scheme");
            }
        } catch (JSONException | RuntimeException error) {
            throw new IllegalArgumentException("invalid stun url list");
        }
    }

    private static String machineAddress() {
        try {
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()
                            && !address.isAnyLocalAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
        }
        throw new IllegalStateException("no usable host address");
    }

    private static String randomText() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String signal(Peer peer, String state, JSONArray endpoints) {
        try {
            return new JSONObject().put("v", 1).put("type", "native-direct-signal")
                    .put("state", state).put("from", peer.from).put("to", peer.to)
                    .put("fromIncarnationId", peer.fromIncarnationId)
                    .put("toIncarnationId", peer.toIncarnationId)
                    .put("attemptToken", peer.attemptToken).put("generation", peer.generation)
                    .put("expiresAt", peer.expiresAt).put("eventId", UUID.randomUUID().toString())
                    .put("capability", peer.capability).put("endpoints", endpoints).toString();
        } catch (JSONException impossible) {
            throw new AssertionError(impossible);
        }
    }
}
