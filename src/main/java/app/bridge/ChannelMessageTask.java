package app.bridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

import app.norbedor.mobile.FileTransferPolicy;

import tallanor.MobileEngine;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChannelMessageTask
        implements Runnable {
    // 0: direct peer port message, 1: outgoing peer signal, otherwise: file save port message
    public final int kind;
    public final Object owner;
    public final Object target;
    public final long epoch;
    public final Object payload;

    public ChannelMessageTask(HostListener listener, String peerId, long generation, String signal) {
        this.kind = 1;
        this.owner = listener;
        this.target = peerId;
        this.epoch = generation;
        this.payload = signal;
    }

    public ChannelMessageTask(WebMessagePort.WebMessageCallback callback, long generation, WebMessagePort port, WebMessage message, int kind) {
        this.kind = kind;
        this.owner = callback;
        this.epoch = generation;
        this.target = port;
        this.payload = message;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                DirectPeerBridge bridge = (DirectPeerBridge) ((ChannelPortCallback) this.owner).owner;
                WebMessage msg = (WebMessage) this.payload;
                String data = msg == null ? null : msg.getData();
                long msgGeneration = this.epoch;
                WebMessagePort port = (WebMessagePort) this.target;
                if (msgGeneration == bridge.generation && port != null && port == bridge.port && bridge.host.isPageTrusted() && data != null && !data.isEmpty() && data.length() <= 16384 && !DirectPeerBridge.hasTrailingData(data) && (msg.getPorts() == null || msg.getPorts().length == 0)) {
                    handled:
                    {
                        JSONObject obj;
                        try {
                            obj = new JSONObject(data);
                        } catch (JSONException exception) {
                            break handled;
                        }
                        String type = DirectPeerBridge.getStringOrNull(obj, "type");
                        if (!bridge.ready) {
                            if ("native-direct-ack-v1".equals(type) && DirectPeerBridge.hasExactKeys(obj, "v", "type", "token") && DirectPeerBridge.hasVersionOne(obj) && bridge.token.equals(DirectPeerBridge.getStringOrNull(obj, "token"))) {
                                bridge.ready = true;
                                bridge.cancelPendingRetry();
                                return;
                            }
                        } else if (DirectPeerBridge.hasVersionOne(obj) && bridge.token.equals(DirectPeerBridge.getStringOrNull(obj, "token"))) {
                            NativeDirectManager host = bridge.host;
                            MobileEngine engine = host.engine;
                            String retirePeer;
                            long retireGeneration;
                            try {
                                if ("native-direct-status-request-v1".equals(type) && DirectPeerBridge.hasExactKeys(obj, "v", "type", "token")) {
                                    if (!host.isCurrent(msgGeneration)) {
                                        return;
                                    }
                                    boolean available = engine.isAvailable();
                                    DirectPeerBridge signaling = host.signaling;
                                    if (!available) {
                                        signaling.reportStatus("unavailable", msgGeneration, "engine-unavailable");
                                        return;
                                    }
                                    signaling.reportStatus("attested", msgGeneration, null);
                                    return;
                                }
                                if ("native-direct-start-v1".equals(type)) {
                                    EngineConfig config = DirectPeerBridge.parseDescriptor(obj);
                                    if (config != null) {
                                        host.startPeer(msgGeneration, config);
                                        return;
                                    }
                                }
                                if ("native-direct-remote-signal-v1".equals(type)) {
                                    RemoteSignal signal = DirectPeerBridge.parsePeerSignal(obj);
                                    if (signal != null) {
                                        host.handleRemoteSignal(msgGeneration, signal);
                                        return;
                                    }
                                }
                                if (!"native-direct-retire-v1".equals(type)) {
                                    break handled;
                                }
                                RetireKey key = null;
                                if (DirectPeerBridge.hasExactKeys(obj, "v", "type", "token", "peerId", "generation")) {
                                    String peerId = DirectPeerBridge.getStringOrNull(obj, "peerId");
                                    long generation = DirectPeerBridge.optLongOrMin(obj, "generation");
                                    if (DirectPeerBridge.isValidPeerId(peerId) && DirectPeerBridge.isValidGeneration(generation)) {
                                        key = new RetireKey(peerId, generation);
                                    }
                                }
                                if (key == null) {
                                    break handled;
                                }
                                if (!host.isCurrent(msgGeneration)) {
                                    return;
                                }
                                HashMap<String, PeerSession> map = host.sessions;
                                PeerSession session = map.get(key.peerId);
                                if (session == null) {
                                    return;
                                }
                                long generation = key.generation;
                                long sessionGeneration = session.generation;
                                if (sessionGeneration != generation) {
                                    return;
                                }
                                retirePeer = session.fromPeer;
                                retireGeneration = sessionGeneration;
                                map.remove(retirePeer);
                                NativeDirectManager.cancelResolve(session);
                            } catch (RuntimeException exception) {
                                break handled;
                            }
                            try {
                                engine.retire(retirePeer, retireGeneration);
                            } catch (Exception ignored) {
                                // engine failures while retiring are not reported to the page
                            }
                            return;
                        }
                    }
                }
                bridge.resetGeneration(msgGeneration);
                return;
            }
            case 1: {
                NativeDirectManager manager = (NativeDirectManager) ((HostListener) this.owner).target;
                boolean current = manager.isCurrent(manager.epoch);
                String peerId = (String) this.target;
                long generation = this.epoch;
                if (current && DirectPeerBridge.isValidPeerId(peerId)) {
                    long now = System.currentTimeMillis();
                    String signal = (String) this.payload;
                    if (DirectPeerBridge.isValidSignal(signal, now)) {
                        PeerSession session = manager.sessions.get(peerId);
                        if (session != null) {
                            DirectPeerBridge signaling = manager.signaling;
                            if (signaling.generation > 0L && session.generation == generation) {
                                try {
                                    JSONObject envelope = new JSONObject(signal);
                                    if (!session.toPeer.equals(envelope.optString("from", "")) || !session.fromPeer.equals(envelope.optString("to", "")) || !session.toIncarnationId.equals(envelope.optString("fromIncarnationId", "")) || !session.fromIncarnationId.equals(envelope.optString("toIncarnationId", "")) || !session.startAttemptToken.equals(envelope.optString("attemptToken", "")) || !DirectPeerBridge.isValidPeerId(envelope.optString("eventId", "")) || !session.startCapability.equals(envelope.optString("capability", "")) || envelope.optLong("generation", -1L) != session.generation || envelope.optLong("expiresAt", 0L) > session.expiresAt) {
                                        manager.rejectPeer(manager.epoch, peerId, generation);
                                        return;
                                    }
                                    if ("probe-selected".equals(envelope.optString("state"))) {
                                        JSONArray endpoints = envelope.optJSONArray("endpoints");
                                        // a later probe selection must carry a newer expiry than the stored one
                                        if (endpoints == null || endpoints.length() != 2 || session.remoteEndpoint != null && envelope.optLong("expiresAt", 0L) <= session.expiryLimit) {
                                            manager.rejectPeer(manager.epoch, peerId, generation);
                                            return;
                                        }
                                        session.localEndpoint = endpoints.getJSONObject(0).toString();
                                        session.remoteEndpoint = endpoints.getJSONObject(1).toString();
                                        session.expiryLimit = envelope.optLong("expiresAt", 0L);
                                    }
                                } catch (Exception ignored) {
                                    manager.rejectPeer(manager.epoch, peerId, generation);
                                    return;
                                }
                                long currentEpoch = manager.epoch;
                                boolean sent;
                                if (signaling.isCurrent(currentEpoch) && DirectPeerBridge.isValidPeerId(peerId) && DirectPeerBridge.isValidGeneration(generation) && DirectPeerBridge.isValidSignal(signal, System.currentTimeMillis())) {
                                    try {
                                        JSONObject message = signaling.createEnvelope("native-direct-signal-v1");
                                        message.put("peerId", peerId);
                                        message.put("generation", generation);
                                        message.put("signal", new JSONObject(signal));
                                        sent = signaling.postMessage(message.toString(), currentEpoch);
                                    } catch (JSONException | RuntimeException exception) {
                                        signaling.resetGeneration(currentEpoch);
                                        sent = false;
                                    }
                                } else {
                                    sent = false;
                                }
                                if (!sent) {
                                    manager.fail(manager.epoch, session, "signal-send-failed");
                                }
                                return;
                            }
                        }
                    }
                }
                manager.rejectPeer(manager.epoch, peerId, generation);
                return;
            }
            default: {
                FileSaveBridge bridge = (FileSaveBridge) ((ChannelPortCallback) this.owner).owner;
                long generation = this.epoch;
                WebMessagePort port = (WebMessagePort) this.target;
                WebMessage msg = (WebMessage) this.payload;
                if (!(generation == bridge.generation && port != null && port == bridge.port && bridge.listener.isOriginAllowed() && bridge.port != null && bridge.token != null && msg != null && msg.getData() != null && msg.getData().length() <= 163840)) {
                    return;
                }
                String data = msg.getData();
                Matcher key = FileSaveBridge.KEY_PATTERN.matcher(data);
                HashSet<String> keys = new HashSet<>();
                // messages that repeat a key are dropped
                while (key.find()) {
                    if (!keys.add(key.group(1))) {
                        return;
                    }
                }
                if (msg.getPorts() != null && msg.getPorts().length != 0) {
                    return;
                }
                JSONObject obj;
                try {
                    obj = new JSONObject(msg.getData());
                } catch (JSONException ignored) {
                    return;
                }
                String type = FileSaveBridge.stringValue(obj, "type");
                if ("port-ack-v1".equals(type)) {
                    if (!FileSaveBridge.hasExactKeys(obj, "v", "type", "token") || !FileSaveBridge.isVersionOne(obj)) return;
                    String token = FileSaveBridge.stringValue(obj, "token");
                    String expected = bridge.token;
                    if (bridge.active) return;
                    if (token != null && token.length() <= 96) {
                        if (!FileTransferPolicy.isSafeToken(token)) return;
                        if (expected == null) return;
                        if (expected.length() > 96) return;
                        if (!FileTransferPolicy.isSafeToken(expected)) return;
                        if (!expected.equals(token)) return;
                        bridge.active = true;
                        if (bridge.retryTask == null) return;
                        bridge.handler.removeCallbacks(bridge.retryTask);
                        bridge.retryTask = null;
                        return;
                    }
                    return;
                }
                if (!bridge.active || !bridge.token.equals(FileSaveBridge.stringValue(obj, "token"))) return;
                if ("save-request-v1".equals(type)) {
                    if (!FileSaveBridge.hasExactKeys(obj, "v", "type", "token", "id", "name", "mime", "size") || !FileSaveBridge.isVersionOne(obj)) return;
                    String id = FileSaveBridge.stringValue(obj, "id");
                    String name = FileSaveBridge.stringValue(obj, "name");
                    String mime = FileSaveBridge.stringValue(obj, "mime");
                    long size = FileSaveBridge.integerValue(obj, "size");
                    if (!(id == null || !FileTransferPolicy.isSafeTransferId(id) || name == null || name.length() > 128 || mime == null || mime.length() > 128 || size < 0L || size > 0x20000000L || bridge.pendingSave != null || bridge.recentIds.contains(id))) {
                        StringBuilder builder = new StringBuilder(Math.min(name.length(), 128));
                        int i = 0;
                        while (i < name.length() && builder.length() < 128) {
                            char c = name.charAt(i);
                            builder.append(c < ' ' || c == '\u007f' || c == '/' || c == '\\' || c == ':' || c == '\u0000' ? '_' : c);
                            ++i;
                        }
                        String safeName = builder.toString().trim();
                        if (safeName.isEmpty() || ".".equals(safeName) || "..".equals(safeName)) {
                            safeName = "plik.bin";
                        }
                        SaveRequest request = new SaveRequest(id, size, safeName, FileTransferPolicy.safeMime(mime));
                        bridge.pendingSave = new SaveSession(request, bridge.generation);
                        bridge.cancelTimeout();
                        bridge.timeoutTask = new MessageTask(bridge, id, 4);
                        bridge.handler.postDelayed(bridge.timeoutTask, 300000L);
                        try {
                            bridge.listener.startSaveDialog(request);
                            return;
                        } catch (RuntimeException exception) {
                            bridge.pendingSave = null;
                            bridge.cancelTimeout();
                            bridge.rememberId(id);
                            bridge.postStatus(id, "failed");
                            return;
                        }
                    }
                    bridge.postStatus(id, "rejected");
                    return;
                }
                if ("save-chunk-v1".equals(type)) {
                    if (!FileSaveBridge.hasExactKeys(obj, "v", "type", "token", "id", "index", "data") || !FileSaveBridge.isVersionOne(obj)) return;
                    if (bridge.pendingSave == null) return;
                    if (bridge.pendingSave.generation != bridge.generation) return;
                    if (bridge.pendingSave.stream == null) return;
                    String id = FileSaveBridge.stringValue(obj, "id");
                    String encoded = FileSaveBridge.stringValue(obj, "data");
                    long index = FileSaveBridge.integerValue(obj, "index");
                    if (bridge.pendingSave.request.id.equals(id) && index >= 0L && index == bridge.pendingSave.nextChunkIndex && encoded != null && !encoded.isEmpty() && encoded.length() <= 87388 && encoded.length() % 4 == 0 && encoded.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
                        byte[] decoded;
                        try {
                            decoded = Base64.getDecoder().decode(encoded);
                        } catch (IllegalArgumentException exception) {
                            bridge.failPending(id);
                            return;
                        }
                        if (decoded.length >= 0 && decoded.length <= 65536 && bridge.pendingSave.byteCount + decoded.length <= bridge.pendingSave.request.size) {
                            try {
                                bridge.pendingSave.stream.write(decoded);
                                bridge.pendingSave.byteCount += decoded.length;
                                bridge.pendingSave.nextChunkIndex += 1L;
                            } catch (IOException exception) {
                                bridge.failPending(id);
                            } finally {
                                Arrays.fill(decoded, (byte) 0);
                            }
                            return;
                        }
                        Arrays.fill(decoded, (byte) 0);
                        bridge.failPending(id);
                        return;
                    }
                    bridge.failPending(id);
                    return;
                }
                if ("save-end-v1".equals(type)) {
                    if (!FileSaveBridge.hasExactKeys(obj, "v", "type", "token", "id") || !FileSaveBridge.isVersionOne(obj)) return;
                    if (bridge.pendingSave == null) return;
                    if (bridge.pendingSave.generation != bridge.generation) return;
                    if (bridge.pendingSave.stream == null) return;
                    String id = FileSaveBridge.stringValue(obj, "id");
                    if (bridge.pendingSave.request.id.equals(id) && bridge.pendingSave.byteCount == bridge.pendingSave.request.size) {
                        SaveSession session = bridge.pendingSave;
                        bridge.pendingSave = null;
                        bridge.cancelTimeout();
                        try {
                            session.stream.flush();
                            session.stream.close();
                            bridge.rememberId(id);
                            bridge.postStatus(id, "complete");
                            return;
                        } catch (IOException exception) {
                            bridge.closeSession(session);
                            bridge.rememberId(id);
                            bridge.postStatus(id, "failed");
                            return;
                        }
                    }
                    bridge.failPending(id);
                    return;
                }
                if (!"save-cancel-v1".equals(type) || !FileSaveBridge.hasExactKeys(obj, "v", "type", "token", "id") || !FileSaveBridge.isVersionOne(obj)) return;
                if (bridge.pendingSave == null) return;
                if (bridge.pendingSave.generation != bridge.generation) return;
                String id = FileSaveBridge.stringValue(obj, "id");
                if (!bridge.pendingSave.request.id.equals(id)) return;
                SaveSession session = bridge.pendingSave;
                bridge.pendingSave = null;
                bridge.cancelTimeout();
                bridge.closeSession(session);
                bridge.rememberId(id);
                bridge.postStatus(id, "cancelled");
                return;
            }
        }
    }
}
