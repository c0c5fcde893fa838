/*
 * Relays direct-connection work between a web page's bridge and a native engine, keeping one
 * record per remote peer and checking each message in either direction against that record before
 * passing it on. Bridge commands (start, remote signal, retire) arrive through the host callbacks.
 * Engine callbacks (signal, status, loopback) are posted to the main looper and checked in
 * handleSignal, handleStatus and handleLoopback. A start first resolves STUN hosts on a background
 * thread against the network active at that moment, then starts the engine only if that network
 * and the peer are still current. Work is fenced by the bridge generation that start sets and
 * cancel clears, and lease renewals move the route lease only after one side proposes and the
 * other acknowledges.
 */
package app.norbedor.mobile;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.WebView;

import tallanor.Tallanor;
import tallanor.Listener;
import tallanor.MobileEngine;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Connects the WebView bridge to the native direct engine and tracks per-peer state. */
public final class NativeDirectController implements NativeDirectBridge.Host {
    private final Activity activity;
    private final WebView webView;
    private final String origin;
    private final MobileEngine engine;
    private final NativeDirectBridge bridge;
    /**
     * Engine callbacks are posted here, so handleSignal, handleStatus and handleLoopback, and the
     * post-resolution engine start, run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Every runnable posted through post() carries this token. cancel() can then drop all queued
     * engine callbacks in one removeCallbacksAndMessages call, so none run against a cleared peer
     * map.
     */
    private final Object callbackToken = new Object();
    /**
     * A single daemon thread that runs resolveAndStart for one peer at a time. destroy() shuts it
     * down; after that, submit throws RejectedExecutionException and onStart reports
     * "stun-resolver-unavailable".
     */
    private final ExecutorService resolverExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "norbedor-stun-resolver");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Runs the blocking getAllByName calls so resolveStunUrls can wait with a deadline and cancel
     * a lookup that overruns. Four threads let later lookups proceed while an abandoned one is
     * still blocked.
     */
    private final ExecutorService dnsLookupExecutor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "norbedor-stun-lookup");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Keyed by the remote peer id (the start command's "to"). A key is present only while that
     * peer's attempt is live, and onStart refuses new keys once six are held.
     */
    private final Map<String, Peer> peers = new HashMap<>();
    /**
     * One-way flag set by destroy(); isCurrentOrigin() returns false once it is set, which makes
     * current() reject every later callback.
     */
    private boolean destroyed;
    /**
     * Generation of the bridge session started by start(). Zero means no session, and current()
     * rejects zero outright.
     */
    private long activeGeneration;

    /**
     * Rejects any null argument. A failure to register the listener is swallowed, so the
     * controller still builds but would receive no engine callbacks. Port-mapping hints are
     * sampled once here from the network active at construction.
     */
    public NativeDirectController(Activity activity, WebView webView, String origin, MobileEngine engine) {
        if (activity == null || webView == null || origin == null || engine == null) {
            throw new NullPointerException("native direct arguments");
        }
        this.activity = activity;
        this.webView = webView;
        this.origin = origin;
        this.engine = engine;
        this.bridge = new NativeDirectBridge(webView, origin, this);
        try {
            engine.setListener(new EngineListener());
        } catch (RuntimeException ignored) {
        }
        applyPortMappingHints(activity, engine);
    }

    /**
     * Builds an engine through the library factory and refuses to wrap one that is missing or
     * reports itself unavailable, so callers get an exception instead of a controller that can
     * never start a peer.
     */
    public static NativeDirectController create(
            Activity activity,
            WebView webView,
            String origin
    ) throws Exception {
        MobileEngine engine = Tallanor.newMobileEngine();
        if (engine == null || !engine.isAvailable()) {
            throw new IllegalStateException("direct engine unavailable");
        }
        return new NativeDirectController(activity, webView, origin, engine);
    }

    /**
     * Always cancels first, so peers and queued callbacks from an earlier session cannot leak into
     * the new one. If the WebView is not on the allowed origin, activeGeneration stays 0 and
     * current() then rejects every command until the next start.
     */
    void start() {
        if (destroyed) return;
        cancel();
        if (isCurrentOrigin()) {
            activeGeneration = bridge.start();
        }
    }

    /**
     * Removes queued callbacks before clearing peers, so no posted handler runs between the two
     * steps against half-cleared state. Resetting activeGeneration to 0 makes any callback still
     * in flight fail current().
     */
    void cancel() {
        mainHandler.removeCallbacksAndMessages(callbackToken);
        clearPeers();
        bridge.cancel();
        activeGeneration = 0;
    }

    /**
     * Idempotent through the destroyed flag. shutdownNow interrupts a resolution in progress, and
     * the listener is detached before engine.stop() so stop-time callbacks are not delivered.
     * Engine failures during teardown are ignored.
     */
    void destroy() {
        if (destroyed) return;
        destroyed = true;
        cancel();
        resolverExecutor.shutdownNow();
        dnsLookupExecutor.shutdownNow();
        try {
            engine.setListener(null);
        } catch (RuntimeException ignored) {
        }
        try {
            engine.stop();
        } catch (RuntimeException ignored) {
        }
    }

    long activeGenerationForTests() {
        return activeGeneration;
    }

    int peerCountForTests() {
        return peers.size();
    }

    @Override
    public boolean isCurrentOrigin() {
        // The origin check runs on every current() call against whatever URL the WebView shows
        // now, so navigating away silently voids all generations without a cancel.
        return !destroyed && WebViewPolicy.isAllowedNavigation(origin, webView.getUrl());
    }

    @Override
    public void onHandshake(long generation) {
    }

    /**
     * Reports "unavailable" with reason "engine-unavailable" when the engine is down, otherwise
     * "attested" with no reason. Stale generations get no reply at all.
     */
    @Override
    public void onStatusRequest(long generation) {
        if (!current(generation)) return;
        if (!engine.isAvailable()) {
            bridge.sendStatus(generation, "unavailable", "engine-unavailable");
            return;
        }
        bridge.sendStatus(generation, "attested", null);
    }

    @Override
    public void onStart(long generation, NativeDirectBridge.StartCommand command) {
        if (!current(generation) || command == null) return;
        Peer existing = peers.get(command.to);

        if (existing != null && command.generation < existing.generation) {
            return;
        } else if (existing != null && command.generation == existing.generation
                && isExactStartReplay(existing, command)) {
            return;
        } else if ((existing == null && peers.size() >= 6)
                || (existing != null && command.generation == existing.generation)) {
            if (current(generation) && command != null) {
                bridge.sendPeerStatus(
                        generation,
                        command.to,
                        command.generation,
                        "failed",
                        "peer-limit-or-duplicate"
                );
            }
            return;
        }
        // A newer generation replaces the old attempt: its resolution is interrupted and its
        // engine session retired before the new one begins. Retire errors are ignored so
        // replacement always proceeds.
        if (existing != null) {
            peers.remove(existing.id);
            cancelResolution(existing);
            try {
                engine.retire(existing.id, existing.generation);
            } catch (Exception ignored) {}
        }
        // Checked after the old peer is gone, so an unavailable engine leaves no stale record
        // behind and reports "unavailable" instead of "failed".
        if (!engine.isAvailable()) {
            bridge.sendPeerStatus(
                    generation,
                    command.to,
                    command.generation,
                    "unavailable",
                    "engine-unavailable"
            );
            return;
        }
        // The peer is stored and "probing" is reported before resolution starts, so remote signals
        // arriving meanwhile find the record and are buffered until the engine has started.
        Peer peer = new Peer(command);
        peers.put(peer.id, peer);
        bridge.sendPeerStatus(generation, peer.id, peer.generation, "probing", null);
        // The network is captured now and compared again on the main thread after resolution; if
        // it has changed, the peer fails with "stun-network-changed" instead of starting with
        // addresses from another network.
        Network originalNetwork = activeNetwork(activity);
        if (originalNetwork == null) {
            failPeer(generation, peer, "stun-network-unavailable");
            return;
        }
        try {
            // The Future is kept on the peer so cancelResolution can interrupt the lookup when the
            // peer is retired, replaced or cleared.
            peer.resolution = resolverExecutor.submit(() ->
                    resolveAndStart(generation, peer, command, originalNetwork));
        } catch (RejectedExecutionException ignored) {
            failPeer(generation, peer, "stun-resolver-unavailable");
        }
    }

    @Override
    public void onRemoteSignal(long generation, NativeDirectBridge.RemoteSignalCommand command) {
        if (!current(generation) || command == null) return;
        Peer peer = peers.get(command.peerId);
        if (peer == null || peer.generation != command.generation) return;
        if (!NativeDirectBridge.isValidSignalJson(
                command.signal,
                System.currentTimeMillis()
        )) {
            retireInvalid(generation, command.peerId, command.generation);
            return;
        }
        String remoteState;
        try {
            JSONObject remote = new JSONObject(command.signal);
            if (!peer.id.equals(remote.optString("from", ""))
                    || !peer.localId.equals(remote.optString("to", ""))
                    || remote.optLong("generation", -1L) != peer.generation
                    || !peer.toIncarnationId.equals(remote.optString("fromIncarnationId", ""))
                    || !peer.fromIncarnationId.equals(remote.optString("toIncarnationId", ""))
                    || remote.optLong("expiresAt", 0L) <= System.currentTimeMillis()
                    || !NativeDirectBridge.isValidLease(
                            remote.optLong("leaseExpiresAt", 0L),
                            remote.optLong("expiresAt", 0L),
                            System.currentTimeMillis()
                    )) {
                retireInvalid(generation, command.peerId, command.generation);
                return;
            }
            String remoteToken = remote.optString("attemptToken", "");
            String remoteCapability = remote.optString("capability", "");
            remoteState = remote.optString("state", "");
            // The first descriptor or probe-ready pins the remote attempt token, capability and
            // lease. Every later signal must repeat the token and capability, and any other state
            // arriving before that pin is rejected.
            if (peer.remoteAttemptToken != null) {
                if (!peer.remoteAttemptToken.equals(remoteToken)
                        || !peer.remoteCapability.equals(remoteCapability)) {
                    retireInvalid(generation, command.peerId, command.generation);
                    return;
                }
            } else if ("descriptor".equals(remoteState)
                    || "probe-ready".equals(remoteState)) {
                peer.remoteAttemptToken = remoteToken;
                peer.remoteCapability = remoteCapability;
                peer.remoteLeaseExpiresAt = remote.optLong("leaseExpiresAt", 0L);
            } else {
                retireInvalid(generation, command.peerId, command.generation);
                return;
            }
            // An exact repeat of the pinned descriptor returns without reaching the engine, while
            // a descriptor with any differing field or endpoint retires the peer.
            if ("descriptor".equals(remoteState)) {
                String fingerprint = descriptorFingerprint(remote);
                if (peer.remoteDescriptorFingerprint != null) {
                    if (!peer.remoteDescriptorFingerprint.equals(fingerprint)) {
                        retireInvalid(generation, command.peerId, command.generation);
                        return;
                    }
                    return;
                }
                // When probe-ready came first, the descriptor must carry the same lease, must not
                // expire before that probe-ready, and must use a different eventId. The floor
                // comes from the accepted probe-ready, or else from the buffered raw signal.
                if (peer.remoteProbeReadyFingerprint != null) {
                    long minimumReadyExpiresAt = peer.remoteProbeReadyExpiresAt > 0L
                            ? peer.remoteProbeReadyExpiresAt
                            : probeReadyExpires(peer.pendingRemoteProbeReadySignal);
                    if (remote.optLong("leaseExpiresAt", 0L) != peer.remoteLeaseExpiresAt
                            || remote.optLong("expiresAt", 0L) < minimumReadyExpiresAt
                            || remote.optString("eventId", "").equals(
                                    peer.remoteProbeReadyEventId)) {
                        retireInvalid(generation, command.peerId, command.generation);
                        return;
                    }
                }
                peer.remoteExpiresAt = remote.optLong("expiresAt", 0L);
                peer.remoteDescriptorEventId = remote.optString("eventId", "");
                peer.remoteDescriptorFingerprint = fingerprint;
            } else if ("probe-ready".equals(remoteState)
                    && !acceptRemoteProbeReady(peer, remote)) {
                retireInvalid(generation, command.peerId, command.generation);
                return;
            } else if ("lease-renew".equals(remoteState)
                    && !acceptRemoteRenewal(peer, remote)) {
                retireInvalid(generation, command.peerId, command.generation);
                return;
            }
        } catch (Exception ignored) {
            retireInvalid(generation, command.peerId, command.generation);
            return;
        }
        // Before the engine starts, signals are only buffered: one slot for probe-ready and one
        // for everything else, each overwritten by a later arrival. The flag records whether
        // probe-ready arrived ahead of the descriptor so replay can keep that order.
        if (!peer.engineStarted) {
            if ("probe-ready".equals(remoteState)) {
                peer.pendingRemoteProbeReadySignal = command.signal;
                peer.remoteProbeReadyBeforeDescriptor =
                        peer.remoteDescriptorFingerprint == null;
            } else {
                peer.pendingRemoteSignal = command.signal;
            }
            return;
        }
        // Delivery order follows arrival relative to the descriptor. For example, if probe-ready
        // was buffered before any descriptor and the descriptor now arrives, the engine sees
        // probe-ready first; if probe-ready arrived after it, the descriptor goes first and the
        // buffered probe-ready follows.
        try {
            String pendingProbeReady = peer.pendingRemoteProbeReadySignal;
            boolean probeReadyBeforeDescriptor =
                    peer.remoteProbeReadyBeforeDescriptor;
            // A pending probe-ready that arrived before the descriptor is
            // delivered ahead of it; one that arrived later follows it.
            if (pendingProbeReady != null && probeReadyBeforeDescriptor
                    && "descriptor".equals(remoteState)) {
                peer.pendingRemoteProbeReadySignal = null;
                peer.remoteProbeReadyBeforeDescriptor = false;
                engine.acceptRemoteSignal(
                        command.peerId,
                        command.generation,
                        pendingProbeReady
                );
            }
            engine.acceptRemoteSignal(command.peerId, command.generation, command.signal);
            if (pendingProbeReady != null && !probeReadyBeforeDescriptor
                    && "descriptor".equals(remoteState)) {
                peer.pendingRemoteProbeReadySignal = null;
                peer.remoteProbeReadyBeforeDescriptor = false;
                engine.acceptRemoteSignal(
                        command.peerId,
                        command.generation,
                        pendingProbeReady
                );
            }
        } catch (Exception ignored) {
            // An engine exception here is reported as "remote-signal-failed" and retires the peer,
            // unlike validation failures, which report "invalid-peer-event".
            failPeer(generation, peer, "remote-signal-failed");
        }
    }

    @Override
    public void onRetire(long generation, NativeDirectBridge.RetireCommand command) {
        if (!current(generation) || command == null) return;
        Peer peer = peers.get(command.peerId);
        if (peer == null || peer.generation != command.generation) return;
        peers.remove(peer.id);
        cancelResolution(peer);
        try {
            engine.retire(peer.id, peer.generation);
        } catch (Exception ignored) {}
    }

    @Override
    public void onBridgeClosed(long generation) {
        if (generation != activeGeneration) return;
        clearPeers();
    }

    /**
     * postAtTime with the current uptime queues the runnable in order like post(), and also
     * attaches callbackToken so cancel() can remove it.
     */
    private void post(Runnable action) {
        mainHandler.postAtTime(action, callbackToken, SystemClock.uptimeMillis());
    }

    /**
     * Validates a signal the local engine produced before forwarding it to the page. It must be
     * authored by our local id, addressed to the peer, and match every value from the start
     * command. The lease rule depends on state: probe-ready must equal the start lease,
     * lease-renew is checked by acceptLocalRenewal, and any other state may not exceed it. For
     * example, with a start lease of 1000, a descriptor with lease 1200 is rejected.
     */
    private void handleSignal(String peerId, long generation, String signal) {
        if (!current(activeGeneration)
                || !NativeDirectBridge.isValidId(peerId)
                || !NativeDirectBridge.isValidSignalJson(
                        signal,
                        System.currentTimeMillis()
                )) {
            retireInvalid(activeGeneration, peerId, generation);
            return;
        }
        Peer peer = peers.get(peerId);
        if (peer == null || !isPeerCallbackGenerationValid(
                bridge.generation(),
                peer.generation,
                generation
        )) {
            retireInvalid(activeGeneration, peerId, generation);
            return;
        }
        try {
            JSONObject o = new JSONObject(signal);
            String state = o.optString("state", "");
            boolean localAuthored = peer.localId.equals(o.optString("from", ""));
            if (!localAuthored
                    || !peer.id.equals(o.optString("to", ""))
                    || !peer.fromIncarnationId.equals(o.optString("fromIncarnationId", ""))
                    || !peer.toIncarnationId.equals(o.optString("toIncarnationId", ""))
                    || !peer.attemptToken.equals(o.optString("attemptToken", ""))
                    || !NativeDirectBridge.isValidId(o.optString("eventId", ""))
                    || !peer.capability.equals(o.optString("capability", ""))
                    || o.optLong("generation", -1L) != peer.generation
                    || ("probe-ready".equals(state)
                            ? o.optLong("leaseExpiresAt", 0L)
                                    != peer.leaseExpiresAt
                            : !"lease-renew".equals(state)
                                    && !"probe-ready".equals(state)
                                    && o.optLong("leaseExpiresAt", 0L)
                                    > peer.leaseExpiresAt)) {
                retireInvalid(activeGeneration, peerId, generation);
                return;
            }
            // A descriptor must echo the start command's expiry and lease exactly, not merely stay
            // within them.
            if ("descriptor".equals(state)
                    && (o.optLong("expiresAt", 0L) != peer.expiresAt
                            || o.optLong("leaseExpiresAt", 0L)
                                != peer.leaseExpiresAt)) {
                retireInvalid(activeGeneration, peerId, generation);
                return;
            }
            if ("lease-renew".equals(state) && !acceptLocalRenewal(peer, o)) {
                retireInvalid(activeGeneration, peerId, generation);
                return;
            }
            if ("probe-ready".equals(state)
                    && !acceptLocalProbeReady(peer, o)) {
                retireInvalid(activeGeneration, peerId, generation);
                return;
            }
            // probe-selected carries exactly two endpoints, the advertised local one then the
            // selected remote one. Its lease must equal the smaller of both sides' leases once the
            // remote lease is known: local 1000 and remote 900 gives 900. The first selection pins
            // the endpoints and seeds routeLeaseExpiresAt, which enables renewals; any repeat must
            // match it exactly.
            if ("probe-selected".equals(state)) {
                long expiresAt = o.optLong("expiresAt", 0L);
                long leaseExpiresAt = o.optLong("leaseExpiresAt", 0L);
                long expectedLease = peer.remoteLeaseExpiresAt > 0
                        ? Math.min(peer.leaseExpiresAt, peer.remoteLeaseExpiresAt)
                        : peer.leaseExpiresAt;
                JSONArray endpoints = o.optJSONArray("endpoints");
                if (endpoints == null
                        || endpoints.length() != 2
                        || expiresAt > peer.expiresAt
                        || leaseExpiresAt != expectedLease) {
                    retireInvalid(activeGeneration, peerId, generation);
                    return;
                }
                String advertised = endpoints.getJSONObject(0).toString();
                String selected = endpoints.getJSONObject(1).toString();
                if (peer.selectedEndpoint != null) {
                    if (expiresAt != peer.selectedExpiresAt
                            || leaseExpiresAt != peer.selectedLeaseExpiresAt
                            || !NativeDirectBridge.endpointJsonEquals(
                                    advertised,
                                    peer.advertisedEndpoint)
                            || !NativeDirectBridge.endpointJsonEquals(
                                    selected,
                                    peer.selectedEndpoint)) {
                        retireInvalid(activeGeneration, peerId, generation);
                        return;
                    }
                } else {
                    peer.advertisedEndpoint = advertised;
                    peer.selectedEndpoint = selected;
                    peer.selectedExpiresAt = expiresAt;
                    peer.selectedLeaseExpiresAt = leaseExpiresAt;
                    peer.initialSelectedLeaseExpiresAt = leaseExpiresAt;
                    peer.routeLeaseExpiresAt = leaseExpiresAt;
                }
            }
        } catch (Exception ignored) {
            retireInvalid(activeGeneration, peerId, generation);
            return;
        }
        // Forwarding happens only after every check passes. A failed send to the page fails the
        // peer, since the two sides would otherwise disagree on what was sent.
        if (!bridge.sendSignal(activeGeneration, peerId, generation, signal)) {
            failPeer(activeGeneration, peer, "signal-send-failed");
        }
    }

    /**
     * Maps engine statuses onto the four public ones: probing and connected pass through;
     * unavailable, retired and direct_unavailable become "unavailable"; anything else becomes
     * "failed". An empty reason counts as none, and a reason the bridge rejects drops the whole
     * update.
     */
    private void handleStatus(
            String peerId,
            long generation,
            String status,
            String reason
    ) {
        if (!current(activeGeneration)) return;
        if (reason != null && reason.isEmpty()) reason = null;
        Peer peer = peers.get(peerId);
        if (peer == null
                || peer.generation != generation
                || !NativeDirectBridge.isValidReason(reason)) {
            return;
        }
        String publicStatus;
        if ("probing".equals(status)) publicStatus = "probing";
        else if ("connected".equals(status)) publicStatus = "connected";
        else if ("unavailable".equals(status)
                || "retired".equals(status)
                || "direct_unavailable".equals(status)) {
            publicStatus = "unavailable";
        } else publicStatus = "failed";
        if (!bridge.sendPeerStatus(
                activeGeneration,
                peer.id,
                peer.generation,
                publicStatus,
                reason
        )) return;
        // Terminal statuses remove the peer only after the page has been told. The engine is not
        // asked to retire, because it raised the status itself.
        if ("unavailable".equals(publicStatus) || "failed".equals(publicStatus)) {
            peers.remove(peer.id);
        }
    }

    /**
     * Accepts loopback credentials from the engine only within the lease the two sides have agreed
     * or are agreeing on: the larger of the route lease and any pending proposal. For example,
     * with a route lease of 1000 and a pending proposal of 1500, an expiry of 1200 is held as
     * pending, while 1600 retires the peer. The port is range-checked here before the int casts
     * below.
     */
    private void handleLoopback(
            String peerId,
            long generation,
            String address,
            long port,
            String username,
            String password,
            long expiresAt,
            String advertisedLocalEndpointJSON,
            String selectedRemoteEndpointJSON
    ) {
        if (!current(activeGeneration)) return;
        Peer peer = peers.get(peerId);
        long updateAuthorizationExpiresAt = peer == null
                ? 0L
                : Math.max(peer.routeLeaseExpiresAt, peer.pendingAgreedLeaseExpiresAt);
        if (peer == null
                || peer.generation != generation
                || peer.advertisedEndpoint == null
                || peer.selectedEndpoint == null
                || updateAuthorizationExpiresAt <= 0L
                || expiresAt > updateAuthorizationExpiresAt
                || port < 1
                || port > 65535) {
            retireInvalid(activeGeneration, peerId, generation);
            return;
        }
        // Credentials and both endpoint JSONs must pass the bridge's checks and must match the
        // endpoints pinned by probe-selected, so the engine cannot switch the route under the same
        // peer.
        if (!NativeDirectBridge.isValidCredentials(
                        address,
                        (int) port,
                        username,
                        password,
                        expiresAt,
                        System.currentTimeMillis()
                )
                || !NativeDirectBridge.isValidEndpointJson(
                        advertisedLocalEndpointJSON,
                        System.currentTimeMillis()
                )
                || selectedRemoteEndpointJSON == null
                || !NativeDirectBridge.isValidEndpointJson(
                        selectedRemoteEndpointJSON,
                        System.currentTimeMillis()
                )
                || !NativeDirectBridge.endpointJsonEquals(
                        advertisedLocalEndpointJSON,
                        peer.advertisedEndpoint)
                || !NativeDirectBridge.endpointJsonEquals(
                        selectedRemoteEndpointJSON,
                        peer.selectedEndpoint)) {
            failPeer(activeGeneration, peer, "invalid-direct-allocation");
            return;
        }
        // A renewal of already-delivered credentials may only extend the expiry. Address, port,
        // username, password and both endpoints must stay the same, and an earlier expiry is
        // rejected.
        if (peer.loopbackAddress != null) {
            if (!peer.loopbackAddress.equals(address)
                    || peer.loopbackPort != (int) port
                    || !peer.loopbackUsername.equals(username)
                    || !peer.loopbackPassword.equals(password)
                    || !NativeDirectBridge.endpointJsonEquals(
                            peer.loopbackAdvertisedEndpoint,
                            advertisedLocalEndpointJSON)
                    || !NativeDirectBridge.endpointJsonEquals(
                            peer.loopbackSelectedEndpoint,
                            selectedRemoteEndpointJSON)
                    || expiresAt < peer.loopbackExpiresAt) {
                failPeer(activeGeneration, peer, "invalid-direct-renewal");
                return;
            }
        }
        // The same rule holds against a held, unsent allocation, so a later allocation cannot
        // replace a pending one with different credentials.
        if (peer.pendingLoopbackAddress != null
                && (!peer.pendingLoopbackAddress.equals(address)
                        || peer.pendingLoopbackPort != (int) port
                        || !peer.pendingLoopbackUsername.equals(username)
                        || !peer.pendingLoopbackPassword.equals(password)
                        || !NativeDirectBridge.endpointJsonEquals(
                                peer.pendingLoopbackAdvertisedEndpoint,
                                advertisedLocalEndpointJSON)
                        || !NativeDirectBridge.endpointJsonEquals(
                                peer.pendingLoopbackSelectedEndpoint,
                                selectedRemoteEndpointJSON)
                        || expiresAt < peer.pendingLoopbackExpiresAt)) {
            failPeer(activeGeneration, peer, "invalid-direct-renewal");
            return;
        }
        if (expiresAt > peer.routeLeaseExpiresAt
                && expiresAt <= peer.pendingAgreedLeaseExpiresAt) {
            // Allocation readiness may race ahead of lease agreement; keep
            // the value until the renewal is agreed and flushed.
            peer.pendingLoopbackAddress = address;
            peer.pendingLoopbackPort = (int) port;
            peer.pendingLoopbackUsername = username;
            peer.pendingLoopbackPassword = password;
            peer.pendingLoopbackExpiresAt = expiresAt;
            peer.pendingLoopbackAdvertisedEndpoint =
                    advertisedLocalEndpointJSON;
            peer.pendingLoopbackSelectedEndpoint =
                    selectedRemoteEndpointJSON;
            return;
        }
        // Otherwise the allocation is within the route lease: it is committed as the current
        // loopback and sent to the page at once.
        peer.loopbackAddress = address;
        peer.loopbackPort = (int) port;
        peer.loopbackUsername = username;
        peer.loopbackPassword = password;
        peer.loopbackExpiresAt = expiresAt;
        peer.loopbackAdvertisedEndpoint = advertisedLocalEndpointJSON;
        peer.loopbackSelectedEndpoint = selectedRemoteEndpointJSON;
        if (!bridge.sendLoopback(
                activeGeneration,
                peer.id,
                peer.generation,
                address,
                (int) port,
                username,
                password,
                expiresAt,
                advertisedLocalEndpointJSON,
                selectedRemoteEndpointJSON
        )) {
            failPeer(activeGeneration, peer, "allocation-send-failed");
        }
    }

    /**
     * A remote probe-ready must be fresh, must not outlive the remote descriptor when one is
     * known, must carry the pinned remote lease, and must be addressed back to us. The first
     * accepted one pins its fingerprint, eventId and expiry; later ones pass only as exact
     * repeats, which keeps the descriptor-after-probe-ready checks in onRemoteSignal stable.
     */
    private boolean acceptRemoteProbeReady(Peer peer, JSONObject signal) {
        if (peer == null || signal == null) return false;
        long remoteExpiresAt = signal.optLong("expiresAt", 0L);
        long leaseExpiresAt = signal.optLong("leaseExpiresAt", 0L);
        if (!isFreshProbeReady(
                signal,
                peer.remoteDescriptorEventId,
                System.currentTimeMillis()
        ) || (peer.remoteExpiresAt > 0
                && remoteExpiresAt > peer.remoteExpiresAt)
                || leaseExpiresAt != peer.remoteLeaseExpiresAt
                || !peer.id.equals(signal.optString("from", ""))
                || !peer.localId.equals(signal.optString("to", ""))
                || !peer.toIncarnationId.equals(
                        signal.optString("fromIncarnationId", ""))
                || !peer.fromIncarnationId.equals(
                        signal.optString("toIncarnationId", ""))) {
            return false;
        }
        String fingerprint = probeReadyFingerprint(signal);
        if (peer.remoteProbeReadyFingerprint != null) {
            return peer.remoteProbeReadyFingerprint.equals(fingerprint);
        }
        peer.remoteProbeReadyFingerprint = fingerprint;
        peer.remoteProbeReadyEventId = signal.optString("eventId", "");
        peer.remoteProbeReadyExpiresAt = remoteExpiresAt;
        return true;
    }

    /**
     * The local counterpart of acceptRemoteProbeReady, compared with our own start command: not
     * past the start expiry, lease equal to the start lease, and not reusing the start's eventId.
     * The first fingerprint is pinned and later ones must repeat it.
     */
    private boolean acceptLocalProbeReady(Peer peer, JSONObject signal) {
        if (peer == null
                || signal == null
                || !isFreshProbeReady(
                        signal,
                        peer.eventId,
                        System.currentTimeMillis()
                ) || signal.optLong("expiresAt", 0L) > peer.expiresAt
                || signal.optLong("leaseExpiresAt", 0L) != peer.leaseExpiresAt
                || !peer.localId.equals(signal.optString("from", ""))
                || !peer.id.equals(signal.optString("to", ""))
                || !peer.fromIncarnationId.equals(
                        signal.optString("fromIncarnationId", ""))
                || !peer.toIncarnationId.equals(
                        signal.optString("toIncarnationId", ""))) {
            return false;
        }
        String fingerprint = probeReadyFingerprint(signal);
        if (peer.localProbeReadyFingerprint != null) {
            return peer.localProbeReadyFingerprint.equals(fingerprint);
        }
        peer.localProbeReadyFingerprint = fingerprint;
        return true;
    }

    private static String probeReadyFingerprint(JSONObject signal) {
        // Probe-ready uses the same envelope fingerprint as lease renewals.
        return renewalFingerprint(signal);
    }

    /**
     * Fresh means the state is probe-ready, it has not yet expired at "now", and its eventId is
     * not the descriptor's eventId. A null descriptor id skips only that last check.
     */
    private static boolean isFreshProbeReady(
            JSONObject signal,
            String activeDescriptorEventId,
            long now
    ) {
        return signal != null
                && "probe-ready".equals(signal.optString("state", ""))
                && signal.optLong("expiresAt", 0L) > now
                && (activeDescriptorEventId == null
                        || !activeDescriptorEventId.equals(signal.optString("eventId", "")));
    }

    /**
     * Returns the floor a descriptor's expiry must reach. No buffered signal gives 0, so there is
     * no floor. An unparseable one gives Long.MAX_VALUE, so every descriptor falls short and is
     * rejected.
     */
    private static long probeReadyExpires(String signalJSON) {
        if (signalJSON == null) return 0L;
        try {
            return new JSONObject(signalJSON).optLong("expiresAt", 0L);
        } catch (Exception ignored) {
            return Long.MAX_VALUE;
        }
    }

    /**
     * The lower id, by String.compareTo, leads renewals. A new eventId from the remote is accepted
     * only if the remote leads and its lease is later than the route lease but no more than ten
     * minutes from now; it is then recorded as a proposal and raises pendingAgreedLeaseExpiresAt.
     * A known eventId must repeat the same lease. A repeat of the leader's proposal must match its
     * fingerprint, and the follower's first echo becomes its acknowledgement.
     */
    private boolean acceptRemoteRenewal(Peer peer, JSONObject signal) {
        if (peer.routeLeaseExpiresAt <= 0) return false;
        String eventId = signal.optString("eventId", "");
        long leaseExpiresAt = signal.optLong("leaseExpiresAt", 0L);
        // Example: remote "a" and local "b" make the remote side lead. Its proposal of lease 2000
        // over a route lease of 1000 is recorded; once the local engine echoes the same eventId,
        // acceptLocalRenewal sets localAck and applyAgreedRenewal moves the route lease to 2000.
        boolean remoteLeader = peer.id.compareTo(peer.localId) < 0;
        String fingerprint = renewalFingerprint(signal);
        RenewalRecord record = peer.renewalHistory.get(eventId);
        if (record == null) {
            // Only the lower-ID peer proposes, and only a later lease at most
            // ten minutes ahead.
            if (!remoteLeader
                    || leaseExpiresAt <= peer.routeLeaseExpiresAt
                    || leaseExpiresAt
                            > System.currentTimeMillis() + 10L * 60L * 1000L) {
                return false;
            }
            record = rememberRenewal(peer, eventId, leaseExpiresAt);
            if (record == null) return false;
            record.remoteProposal = true;
            record.remoteFingerprint = fingerprint;
            peer.pendingAgreedLeaseExpiresAt = Math.max(
                    peer.pendingAgreedLeaseExpiresAt,
                    leaseExpiresAt
            );
        } else {
            if (record.leaseExpiresAt != leaseExpiresAt) return false;
            if (remoteLeader) {
                if (!record.remoteProposal) return false;
                return fingerprint.equals(record.remoteFingerprint);
            } else {
                if (!record.localProposal) return false;
                if (record.remoteAck) {
                    return fingerprint.equals(record.remoteFingerprint);
                } else {
                    record.remoteAck = true;
                    record.remoteFingerprint = fingerprint;
                }
            }
        }
        applyAgreedRenewal(peer, record);
        return flushPendingLoopback(peer);
    }

    /**
     * Mirror of acceptRemoteRenewal for renewals the local engine emits. The local side proposes
     * only when its id sorts first, under the same later-but-within-ten-minutes rule, and
     * acknowledges a remote proposal the first time it echoes that eventId. A local proposal does
     * not raise pendingAgreedLeaseExpiresAt.
     */
    private boolean acceptLocalRenewal(Peer peer, JSONObject signal) {
        if (peer.routeLeaseExpiresAt <= 0) return false;
        String eventId = signal.optString("eventId", "");
        long leaseExpiresAt = signal.optLong("leaseExpiresAt", 0L);
        boolean localLeader = peer.localId.compareTo(peer.id) < 0;
        String fingerprint = renewalFingerprint(signal);
        RenewalRecord record = peer.renewalHistory.get(eventId);
        if (record == null) {
            if (!localLeader
                    || leaseExpiresAt <= peer.routeLeaseExpiresAt
                    || leaseExpiresAt
                            > System.currentTimeMillis() + 10L * 60L * 1000L) {
                return false;
            }
            record = rememberRenewal(peer, eventId, leaseExpiresAt);
            if (record == null) return false;
            record.localProposal = true;
            record.localFingerprint = fingerprint;
        } else {
            if (record.leaseExpiresAt != leaseExpiresAt) return false;
            if (localLeader) {
                if (!record.localProposal) return false;
                return fingerprint.equals(record.localFingerprint);
            } else {
                if (!record.remoteProposal) return false;
                if (record.localAck) {
                    return fingerprint.equals(record.localFingerprint);
                } else {
                    record.localAck = true;
                    record.localFingerprint = fingerprint;
                }
            }
        }
        applyAgreedRenewal(peer, record);
        return flushPendingLoopback(peer);
    }

    /**
     * Keeps at most MAX_RENEWAL_HISTORY records per peer and evicts the oldest-inserted eventId to
     * make room. An empty eventId yields null, which makes the caller reject the renewal.
     */
    private static RenewalRecord rememberRenewal(
            Peer peer,
            String eventId,
            long leaseExpiresAt
    ) {
        if (eventId == null || eventId.isEmpty()) return null;
        if (peer.renewalHistory.size() >= MAX_RENEWAL_HISTORY) {
            Iterator<String> iterator = peer.renewalHistory.keySet().iterator();
            if (iterator.hasNext()) {
                iterator.next();
                iterator.remove();
            }
        }
        RenewalRecord record = new RenewalRecord(eventId, leaseExpiresAt);
        peer.renewalHistory.put(eventId, record);
        return record;
    }

    /**
     * A record counts as agreed only when one side proposed and the other acknowledged. The route
     * lease only moves forward, and the pending horizon is cleared once it has been absorbed.
     */
    private static void applyAgreedRenewal(Peer peer, RenewalRecord record) {
        boolean agreed = (record.localProposal && record.remoteAck)
                || (record.remoteProposal && record.localAck);
        if (agreed && record.leaseExpiresAt > peer.routeLeaseExpiresAt) {
            peer.routeLeaseExpiresAt = record.leaseExpiresAt;
            peer.pendingAgreedLeaseExpiresAt = 0;
        }
    }

    /**
     * Returns true when nothing is held. Otherwise it moves the held allocation into the committed
     * loopback fields, clears every pending field, and sends it; a failed send fails the peer and
     * returns false, which the renewal path turns into a retire.
     */
    private boolean flushPendingLoopback(Peer peer) {
        if (peer.pendingLoopbackAddress == null) return true;
        String address = peer.pendingLoopbackAddress;
        String username = peer.pendingLoopbackUsername;
        String password = peer.pendingLoopbackPassword;
        int port = peer.pendingLoopbackPort;
        long expiresAt = peer.pendingLoopbackExpiresAt;
        String advertised = peer.pendingLoopbackAdvertisedEndpoint;
        String selected = peer.pendingLoopbackSelectedEndpoint;
        peer.pendingLoopbackAddress = null;
        peer.pendingLoopbackUsername = null;
        peer.pendingLoopbackPassword = null;
        peer.pendingLoopbackAdvertisedEndpoint = null;
        peer.pendingLoopbackSelectedEndpoint = null;
        peer.pendingLoopbackPort = 0;
        peer.pendingLoopbackExpiresAt = 0;
        peer.loopbackAddress = address;
        peer.loopbackPort = port;
        peer.loopbackUsername = username;
        peer.loopbackPassword = password;
        peer.loopbackExpiresAt = expiresAt;
        peer.loopbackAdvertisedEndpoint = advertised;
        peer.loopbackSelectedEndpoint = selected;
        if (!bridge.sendLoopback(
                activeGeneration,
                peer.id,
                peer.generation,
                address,
                port,
                username,
                password,
                expiresAt,
                advertised,
                selected
        )) {
            failPeer(activeGeneration, peer, "allocation-send-failed");
            return false;
        }
        return true;
    }

    /** Fingerprint of the full signal envelope. */
    private static String renewalFingerprint(JSONObject signal) {
        return signal.optLong("v", Long.MIN_VALUE) + "|"
                + signal.optString("type", "") + "|"
                + signal.optString("state", "") + "|"
                + signal.optString("from", "") + "|"
                + signal.optString("to", "") + "|"
                + signal.optString("fromIncarnationId", "") + "|"
                + signal.optString("toIncarnationId", "") + "|"
                + signal.optString("attemptToken", "") + "|"
                + signal.optLong("generation", Long.MIN_VALUE) + "|"
                + signal.optLong("expiresAt", Long.MIN_VALUE) + "|"
                + signal.optLong("leaseExpiresAt", Long.MIN_VALUE) + "|"
                + signal.optString("eventId", "") + "|"
                + signal.optString("capability", "");
    }

    /**
     * Test entry that fingerprints only valid lease-renew signals and returns null for anything
     * else or any parse failure.
     */
    static String renewalFingerprintForTests(String signalJSON, long now) {
        if (signalJSON == null
                || !NativeDirectBridge.isValidSignalJson(signalJSON, now)) {
            return null;
        }
        try {
            JSONObject signal = new JSONObject(signalJSON);
            return "lease-renew".equals(signal.optString("state", ""))
                    ? renewalFingerprint(signal) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Test entry that fingerprints only valid probe-ready signals and returns null for anything
     * else or any parse failure.
     */
    static String probeReadyFingerprintForTests(String signalJSON, long now) {
        if (signalJSON == null
                || !NativeDirectBridge.isValidSignalJson(signalJSON, now)) {
            return null;
        }
        try {
            JSONObject signal = new JSONObject(signalJSON);
            return "probe-ready".equals(signal.optString("state", ""))
                    ? probeReadyFingerprint(signal)
                    : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Test entry for isFreshProbeReady that treats null or unparseable JSON as not fresh.
     */
    static boolean probeReadyControllerFenceForTests(
            String signalJSON,
            String activeDescriptorEventId,
            long now
    ) {
        if (signalJSON == null) return false;
        try {
            return isFreshProbeReady(
                    new JSONObject(signalJSON),
                    activeDescriptorEventId,
                    now
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * A generation is current only if it is non-zero, equals the one start() stored, the bridge
     * still considers it current, and the WebView is still on the allowed origin with the
     * controller not destroyed.
     */
    private boolean current(long generation) {
        return generation != 0
                && generation == activeGeneration
                && NativeDirectBridge.isCurrentGeneration(generation, bridge.generation())
                && isCurrentOrigin();
    }

    /**
     * True when the bridge has any live generation and the callback names the peer's own
     * generation; the bridge generation is not compared with the peer's.
     */
    static boolean isPeerCallbackGenerationValid(
            long bridgeGeneration,
            long peerGeneration,
            long callbackGeneration
    ) {
        return bridgeGeneration > 0
                && peerGeneration == callbackGeneration;
    }

    /**
     * True only if both generations pass the bridge's validity check and the new one is strictly
     * greater.
     */
    static boolean isMonotonicPeerReplacement(
            long existingGeneration,
            long newGeneration
    ) {
        return NativeDirectBridge.isValidGeneration(existingGeneration)
                && NativeDirectBridge.isValidGeneration(newGeneration)
                && newGeneration > existingGeneration;
    }

    /**
     * Compares every value a start command contributes to a Peer, including the STUN URL list
     * element by element, so only a byte-for-byte repeat counts as a replay.
     */
    private static boolean isExactStartReplay(Peer peer, NativeDirectBridge.StartCommand command) {
        return peer != null
                && command != null
                && peer.generation == command.generation
                && peer.id.equals(command.to)
                && peer.localId.equals(command.from)
                && peer.fromIncarnationId.equals(command.fromIncarnationId)
                && peer.toIncarnationId.equals(command.toIncarnationId)
                && peer.attemptToken.equals(command.attemptToken)
                && peer.eventId.equals(command.eventId)
                && peer.capability.equals(command.capability)
                && peer.expiresAt == command.expiresAt
                && peer.leaseExpiresAt == command.leaseExpiresAt
                && Arrays.equals(peer.stunUrls, command.stunUrls);
    }

    /**
     * Removes the peer, interrupts its resolution and retires it in the engine before reporting
     * "failed". Engine errors are ignored so the page is always told.
     */
    private void failPeer(long generation, Peer peer, String reason) {
        if (peer == null) return;
        peers.remove(peer.id);
        cancelResolution(peer);
        try {
            engine.retire(peer.id, peer.generation);
        } catch (Exception ignored) {}
        bridge.sendPeerStatus(generation, peer.id, peer.generation, "failed", reason);
    }

    /**
     * Invalid ids or generations, and peers already gone or replaced, are ignored without any
     * reply, so a stale or forged event cannot retire a newer attempt with the same id.
     */
    private void retireInvalid(long generation, String peerId, long peerGeneration) {
        if (!NativeDirectBridge.isValidId(peerId)
                || !NativeDirectBridge.isValidGeneration(peerGeneration)) {
            return;
        }
        Peer peer = peers.get(peerId);
        if (peer == null || peer.generation != peerGeneration) return;
        peers.remove(peerId);
        cancelResolution(peer);
        try {
            engine.retire(peerId, peerGeneration);
        } catch (Exception ignored) {
        }
        bridge.sendPeerStatus(
                generation,
                peerId,
                peerGeneration,
                "failed",
                "invalid-peer-event"
        );
    }

    /**
     * Retires every peer in the engine but sends no status to the page; used when the session
     * itself is ending.
     */
    private void clearPeers() {
        for (Peer peer : peers.values()) {
            cancelResolution(peer);
            try {
                engine.retire(peer.id, peer.generation);
            } catch (Exception ignored) {}
        }
        peers.clear();
    }

    /**
     * Clears the field before cancelling, so a second call does nothing; cancel(true) interrupts
     * the resolver thread if the lookup is running.
     */
    private static void cancelResolution(Peer peer) {
        Future<?> resolution = peer == null ? null : peer.resolution;
        if (resolution != null) {
            peer.resolution = null;
            resolution.cancel(true);
        }
    }

    /**
     * Runs on the resolver thread and only reads the peer; every outcome is posted back to the
     * main thread. Each resolution error maps to its own failure reason. An interrupt posts
     * nothing, because it comes from cancelResolution after the peer was already removed.
     */
    private void resolveAndStart(
            long bridgeGeneration,
            Peer peer,
            NativeDirectBridge.StartCommand command,
            Network originalNetwork
    ) {
        String[] numericStun;
        try {
            numericStun = resolveStunUrls(
                    originalNetwork,
                    command.stunUrls,
                    dnsLookupExecutor
            );
        } catch (UnknownHostException ignored) {
            post(() -> failCurrentPeer(
                    bridgeGeneration,
                    peer,
                    "stun-resolution-failed"
            ));
            return;
        } catch (TimeoutException ignored) {
            post(() -> failCurrentPeer(
                    bridgeGeneration,
                    peer,
                    "stun-resolution-timeout"
            ));
            return;
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return;
        } catch (SecurityException ignored) {
            post(() -> failCurrentPeer(
                    bridgeGeneration,
                    peer,
                    "stun-resolution-denied"
            ));
            return;
        } catch (IllegalArgumentException ignored) {
            post(() -> failCurrentPeer(
                    bridgeGeneration,
                    peer,
                    "stun-config-invalid"
            ));
            return;
        } catch (RuntimeException ignored) {
            post(() -> failCurrentPeer(
                    bridgeGeneration,
                    peer,
                    "stun-resolution-failed"
            ));
            return;
        }
        // Re-checked on the main thread because the peer may have been retired, replaced or
        // cleared while DNS ran. The network must also be unchanged and the start expiry not yet
        // passed.
        post(() -> {
            if (!isCurrentPeer(bridgeGeneration, peer)) {
                return;
            }
            Network currentNetwork = activeNetwork(activity);
            if (!originalNetwork.equals(currentNetwork)
                    || peer.expiresAt <= System.currentTimeMillis()) {
                failPeer(bridgeGeneration, peer, "stun-network-changed");
                return;
            }
            try {
                // The engine gets the resolved numeric STUN URLs as a JSON array string, not the
                // host names from the command.
                engine.start(
                        peer.id,
                        command.from,
                        command.to,
                        command.fromIncarnationId,
                        command.toIncarnationId,
                        command.attemptToken,
                        command.eventId,
                        command.capability,
                        peer.generation,
                        peer.expiresAt,
                        peer.leaseExpiresAt,
                        new JSONArray(Arrays.asList(numericStun)).toString()
                );
                // Set before the buffered signals are replayed, so a replay failure is reported as
                // "remote-signal-failed" and not classified as a start failure.
                peer.engineStarted = true;
                String signal = peer.pendingRemoteSignal;
                peer.pendingRemoteSignal = null;
                String pendingProbeReady = peer.pendingRemoteProbeReadySignal;
                peer.pendingRemoteProbeReadySignal = null;
                // Replays the buffered signals in arrival order: an early probe-ready, then the
                // other buffered signal, then a late probe-ready.
                if (pendingProbeReady != null && peer.remoteProbeReadyBeforeDescriptor) {
                    engine.acceptRemoteSignal(
                            peer.id,
                            peer.generation,
                            pendingProbeReady
                    );
                }
                if (signal != null) {
                    engine.acceptRemoteSignal(peer.id, peer.generation, signal);
                }
                if (pendingProbeReady != null && !peer.remoteProbeReadyBeforeDescriptor) {
                    engine.acceptRemoteSignal(
                            peer.id,
                            peer.generation,
                            pendingProbeReady
                    );
                }
                peer.remoteProbeReadyBeforeDescriptor = false;
            } catch (Exception startFailure) {
                failPeer(
                        bridgeGeneration,
                        peer,
                        peer.engineStarted
                                ? "remote-signal-failed"
                                : classifyStartFailure(startFailure)
                );
            }
        });
    }

    /**
     * The identity check matters: a newer attempt under the same id is a different Peer object, so
     * work from the old attempt cannot fail it.
     */
    private boolean isCurrentPeer(long bridgeGeneration, Peer peer) {
        return current(bridgeGeneration)
                && peer != null
                && peers.get(peer.id) == peer;
    }

    private void failCurrentPeer(
            long bridgeGeneration,
            Peer peer,
            String reason
    ) {
        if (isCurrentPeer(bridgeGeneration, peer)) {
            failPeer(bridgeGeneration, peer, reason);
        }
    }

    /**
     * Any platform exception is treated as having no active network, which onStart reports as
     * "stun-network-unavailable".
     */
    private static Network activeNetwork(Context context) {
        try {
            ConnectivityManager connectivity =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivity == null ? null : connectivity.getActiveNetwork();
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Resolves STUN hosts on the given network and returns a bounded set of
     * numeric STUN URLs.
     */
    static String[] resolveStunUrls(
            Network network,
            String[] original,
            ExecutorService dnsLookupExecutor
    ) throws UnknownHostException, InterruptedException, TimeoutException {
        if (network == null
                || original == null
                || original.length < 1
                || original.length > 4) {
            throw new IllegalArgumentException("bounded STUN configuration required");
        }
        if (dnsLookupExecutor == null) {
            throw new IllegalArgumentException("STUN lookup executor required");
        }
        Set<String> result = new LinkedHashSet<>();
        List<List<String>> rankedCandidates = new ArrayList<>(original.length);
        UnknownHostException lastFailure = null;
        long deadlineNanos = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        for (String rawUrl : original) {
            StunAuthority authority = StunAuthority.parse(rawUrl);
            Future<InetAddress[]> lookup = null;
            InetAddress[] addresses;
            try {
                long remainingNanos = deadlineNanos - System.nanoTime();
                // The deadline is checked before each submit too, so once time has run out no
                // further lookup starts.
                if (remainingNanos <= 0L) {
                    throw new TimeoutException("bounded STUN lookup timed out");
                }
                // Lookups run on the executor so the shared deadline bounds
                // blocking DNS resolution.
                lookup = dnsLookupExecutor.submit(() -> network.getAllByName(authority.host));
                addresses = lookup.get(remainingNanos, TimeUnit.NANOSECONDS);
            } catch (TimeoutException fail) {
                if (lookup != null) lookup.cancel(true);
                throw fail;
            } catch (InterruptedException fail) {
                if (lookup != null) lookup.cancel(true);
                throw fail;
            } catch (ExecutionException fail) {
                Throwable cause = fail.getCause();
                if (cause instanceof UnknownHostException) {
                    lastFailure = (UnknownHostException) cause;
                    continue;
                }
                if (cause instanceof SecurityException) {
                    throw (SecurityException) cause;
                }
                throw new IllegalArgumentException("STUN lookup failed");
            }
            if (addresses == null) continue;
            List<String> rankedHost = new ArrayList<>(Math.min(addresses.length, 4));
            // Wildcard, loopback, link-local and multicast addresses are dropped, since none of
            // them can reach a public STUN server.
            for (InetAddress candidate : addresses) {
                if (candidate == null
                        || candidate.isAnyLocalAddress()
                        || candidate.isLoopbackAddress()
                        || candidate.isLinkLocalAddress()
                        || candidate.isMulticastAddress()) {
                    continue;
                }
                String literal = candidate.getHostAddress();
                // Skip scoped addresses, which carry an interface name.
                byte[] raw = candidate.getAddress();
                if (literal == null
                        || literal.indexOf('%') >= 0
                        || raw == null) {
                    continue;
                }
                String authorityLiteral = raw.length == 16
                        ? "[" + literal + "]:" + authority.port
                        : literal + ":" + authority.port;
                rankedHost.add("stun:" + authorityLiteral);
            }
            if (!rankedHost.isEmpty()) {
                rankedHost = orderStunCandidates(rankedHost);
                // Each host contributes at most four sorted candidates before the global
                // selection.
                if (rankedHost.size() > 4) {
                    rankedHost = new ArrayList<>(rankedHost.subList(0, 4));
                }
                rankedCandidates.add(rankedHost);
            }
        }
        String[] boundedCandidates =
                selectBoundedNumericStunUrls(rankedCandidates);
        Collections.addAll(result, boundedCandidates);
        if (result.isEmpty()) {
            if (lastFailure != null) throw lastFailure;
            throw new UnknownHostException("no usable STUN address");
        }
        return result.toArray(new String[0]);
    }

    /** Sorts IPv4 candidates before IPv6 ones, then lexicographically. */
    static List<String> orderStunCandidates(List<String> ranked) {
        // The null check guards the list itself; null entries inside it sort last within the IPv6
        // group. Anything not starting with "stun:[" counts as IPv4, so IPv4 literals come first,
        // then string order within each group.
        if (ranked == null) {
            throw new IllegalArgumentException("STUN candidates required");
        }
        List<String> ordered = new ArrayList<>(ranked);
        Collections.sort(ordered, (left, right) -> {
            boolean leftIpv4 = left != null && !left.startsWith("stun:[");
            boolean rightIpv4 = right != null && !right.startsWith("stun:[");
            if (leftIpv4 != rightIpv4) return leftIpv4 ? -1 : 1;
            if (left == null) return right == null ? 0 : 1;
            if (right == null) return -1;
            return left.compareTo(right);
        });
        return ordered;
    }

    /** Picks up to four numeric URLs, spreading slots across the configured URLs. */
    static String[] selectBoundedNumericStunUrls(
            List<List<String>> rankedCandidates
    ) {
        if (rankedCandidates == null
                || rankedCandidates.size() > 4) {
            throw new IllegalArgumentException("bounded STUN candidates required");
        }
        Set<String> result = new LinkedHashSet<>();
        // First take the top candidate of every URL.
        for (List<String> candidates : rankedCandidates) {
            if (candidates == null || candidates.isEmpty()) continue;
            if (result.size() == 4) break;
            result.add(candidates.get(0));
        }
        // Then fill the remaining slots round-robin by per-URL rank.
        for (int candidateIndex = 1; result.size() < 4;
                candidateIndex++) {
            boolean added = false;
            for (List<String> candidates : rankedCandidates) {
                if (candidates == null || candidateIndex >= candidates.size()) {
                    continue;
                }
                result.add(candidates.get(candidateIndex));
                added = true;
                if (result.size() == 4) break;
            }
            if (!added) break;
        }
        return result.toArray(new String[0]);
    }

    /** Maps engine start failures to stable reason codes. */
    static String classifyStartFailure(Throwable failure) {
        String message = failure == null || failure.getMessage() == null
                ? "" : failure.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("stun resolution failed")) return "stun-resolution-failed";
        if (message.contains("stun") || message.contains("descriptor expiry")) {
            return "stun-config-invalid";
        }
        if (message.contains("bind udp socket")) return "socket-bind-failed";
        if (message.contains("no usable host address")) {
            return "host-address-unavailable";
        }
        if (message.contains("already active")) return "duplicate-peer";
        if (message.contains("closed")) return "engine-closed";
        return "engine-start-failed";
    }

    /**
     * Test entry exposing the parsed host and port, with parse errors thrown as-is.
     */
    static String canonicalStunAuthorityForTests(String raw) {
        StunAuthority parsed = StunAuthority.parse(raw);
        return parsed.host + "|" + parsed.port;
    }

    static String remoteDescriptorFingerprintForTests(String signalJSON, long now) {
        if (signalJSON == null
                || !NativeDirectBridge.isValidSignalJson(signalJSON, now)) {
            return null;
        }
        try {
            return descriptorFingerprint(new JSONObject(signalJSON));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Fingerprint over every descriptor field and endpoint, so a repeated
     * descriptor must match exactly.
     */
    private static String descriptorFingerprint(JSONObject signal) throws JSONException {
        if (!"descriptor".equals(signal.optString("state", ""))) {
            throw new JSONException("descriptor state required");
        }
        StringBuilder fingerprint = new StringBuilder(512);
        appendFingerprintPart(fingerprint, signal.optString("state", ""));
        appendFingerprintPart(fingerprint, signal.optString("from", ""));
        appendFingerprintPart(fingerprint, signal.optString("to", ""));
        appendFingerprintPart(fingerprint, signal.optString("fromIncarnationId", ""));
        appendFingerprintPart(fingerprint, signal.optString("toIncarnationId", ""));
        appendFingerprintPart(fingerprint, signal.optString("attemptToken", ""));
        appendFingerprintPart(
                fingerprint,
                Long.toString(signal.optLong("generation", Long.MIN_VALUE))
        );
        appendFingerprintPart(
                fingerprint,
                Long.toString(signal.optLong("expiresAt", Long.MIN_VALUE))
        );
        appendFingerprintPart(
                fingerprint,
                Long.toString(signal.optLong("leaseExpiresAt", Long.MIN_VALUE))
        );
        appendFingerprintPart(fingerprint, signal.optString("eventId", ""));
        appendFingerprintPart(fingerprint, signal.optString("capability", ""));
        JSONArray endpoints = signal.optJSONArray("endpoints");
        if (endpoints == null
                || endpoints.length() < 1
                || endpoints.length() > 16) {
            throw new JSONException("bounded descriptor endpoints required");
        }
        appendFingerprintPart(fingerprint, Integer.toString(endpoints.length()));
        for (int i = 0; i < endpoints.length(); i++) {
            JSONObject endpoint = endpoints.optJSONObject(i);
            if (endpoint == null) throw new JSONException("endpoint object required");
            appendFingerprintPart(fingerprint, endpoint.optString("type", ""));
            appendFingerprintPart(fingerprint, endpoint.optString("address", ""));
            appendFingerprintPart(
                    fingerprint,
                    Long.toString(endpoint.optLong("port", Long.MIN_VALUE))
            );
            appendFingerprintPart(fingerprint, endpoint.optString("transport", ""));
            appendFingerprintPart(
                    fingerprint,
                    endpoint.optString("mappingProtocol", "")
            );
        }
        return fingerprint.toString();
    }

    /** Length-prefixes each field so adjacent parts cannot run together. */
    private static void appendFingerprintPart(
            StringBuilder fingerprint,
            String value
    ) {
        String safeValue = value == null ? "" : value;
        // Example: "ab" is appended as "2:ab|", so the pair "a|" and "b" cannot produce the same
        // text as "a" and "|b".
        fingerprint.append(safeValue.length())
                .append(':')
                .append(safeValue)
                .append('|');
    }

    /**
     * Only on Wi-Fi: it takes the first non-loopback IPv4 link address and the first IPv4
     * default-route gateway, and passes them to the engine only if both exist. Any failure is
     * swallowed and the hints are left unset.
     */
    private static void applyPortMappingHints(Context context, MobileEngine engine) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            Network network = cm.getActiveNetwork();
            if (network == null) return;
            NetworkCapabilities capabilities =
                    cm.getNetworkCapabilities(network);
            if (capabilities == null
                    || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return;
            }
            LinkProperties properties = cm.getLinkProperties(network);
            if (properties == null) return;
            String local = null;
            for (LinkAddress address : properties.getLinkAddresses()) {
                InetAddress addr = address.getAddress();
                if (addr instanceof Inet4Address
                        && !addr.isLoopbackAddress()) {
                    local = addr.getHostAddress();
                    break;
                }
            }
            String gateway = null;
            for (RouteInfo route : properties.getRoutes()) {
                if (route.isDefaultRoute()
                        && route.getGateway() instanceof Inet4Address) {
                    gateway = route.getGateway().getHostAddress();
                    break;
                }
            }
            if (local != null && gateway != null) {
                engine.setPortMappingHints(gateway, local);
            }
        } catch (Exception ignored) {
            // Port mapping hints are optional.
        }
    }

    /**
     * Bound on renewal records kept per peer; the oldest is evicted first.
     */
    private static final int MAX_RENEWAL_HISTORY = 16;

    /**
     * One record per renewal eventId, tracking which side proposed, which acknowledged, and each
     * side's fingerprint so later repeats can be checked exactly.
     */
    private static final class RenewalRecord {
        final String eventId;
        final long leaseExpiresAt;
        boolean localProposal;
        boolean remoteProposal;
        boolean localAck;
        boolean remoteAck;
        String localFingerprint;
        String remoteFingerprint;

        RenewalRecord(String eventId, long leaseExpiresAt) {
            this.eventId = eventId;
            this.leaseExpiresAt = leaseExpiresAt;
        }
    }

    /**
     * State for one remote peer: the final fields copy the start command, with id as the remote id
     * and localId as ours, while the mutable ones track negotiation. The STUN array is cloned so
     * later changes to the command's array cannot alter replay checks.
     */
    private static final class Peer {
        final String id;
        final String localId;
        final String fromIncarnationId;
        final String toIncarnationId;
        final String attemptToken;
        final String eventId;
        final String capability;
        final long generation;
        final long expiresAt;
        final long leaseExpiresAt;
        final String[] stunUrls;
        String remoteAttemptToken;
        String remoteCapability;
        String remoteDescriptorEventId;
        String remoteDescriptorFingerprint;
        String remoteProbeReadyEventId;
        String remoteProbeReadyFingerprint;
        long remoteProbeReadyExpiresAt;
        long remoteLeaseExpiresAt;
        /**
         * Zero until probe-selected pins a route; both renewal paths refuse every renewal while it
         * is zero.
         */
        long routeLeaseExpiresAt;
        /**
         * Highest lease the remote leader has proposed but not yet had agreed; handleLoopback may
         * hold allocations up to it. Cleared to 0 once an agreement advances the route lease.
         */
        long pendingAgreedLeaseExpiresAt;
        final LinkedHashMap<String, RenewalRecord> renewalHistory =
                new LinkedHashMap<>();
        String localProbeReadyFingerprint;
        long remoteExpiresAt;
        String pendingRemoteSignal;
        String pendingRemoteProbeReadySignal;
        boolean remoteProbeReadyBeforeDescriptor;
        Future<?> resolution;
        boolean engineStarted;
        String selectedEndpoint;
        String advertisedEndpoint;
        long initialSelectedLeaseExpiresAt;
        long selectedExpiresAt;
        long selectedLeaseExpiresAt;
        String loopbackAddress;
        int loopbackPort;
        String loopbackUsername;
        String loopbackPassword;
        String loopbackAdvertisedEndpoint;
        String loopbackSelectedEndpoint;
        long loopbackExpiresAt;
        String pendingLoopbackAddress;
        int pendingLoopbackPort;
        String pendingLoopbackUsername;
        String pendingLoopbackPassword;
        String pendingLoopbackAdvertisedEndpoint;
        String pendingLoopbackSelectedEndpoint;
        long pendingLoopbackExpiresAt;

        Peer(NativeDirectBridge.StartCommand command) {
            id = command.to;
            localId = command.from;
            fromIncarnationId = command.fromIncarnationId;
            toIncarnationId = command.toIncarnationId;
            attemptToken = command.attemptToken;
            eventId = command.eventId;
            capability = command.capability;
            generation = command.generation;
            expiresAt = command.expiresAt;
            leaseExpiresAt = command.leaseExpiresAt;
            stunUrls = command.stunUrls.clone();
        }
    }

    /**
     * Host and port parsed from one "stun:" URL, defaulting to port 3478.
     */
    private static final class StunAuthority {
        final String host;
        final int port;

        private StunAuthority(String host, int port) {
            this.host = host;
            this.port = port;
        }

        /**
         * Accepts "stun:host", "stun:host:port" and "stun:[ipv6]:port". For example
         * "stun:host.test:5349" gives host "host.test" and port 5349, and "stun:[::1]" gives "::1"
         * and 3478. An unbracketed authority with two colons, an empty bracket pair, or a port
         * outside 1 to 65535 throws IllegalArgumentException.
         */
        static StunAuthority parse(String raw) {
            if (raw == null
                    || raw.length() < 6
                    || raw.length() > 256
                    || !raw.startsWith("stun:")) {
                throw new IllegalArgumentException("unsupported STUN URL");
            }
            String authority = raw.substring(5);
            if (authority.isEmpty()
                    || authority.contains("..")
                    || containsForbidden(authority)) {
                throw new IllegalArgumentException("malformed STUN authority");
            }
            String host;
            String portText = null;
            if (authority.charAt(0) == '[') {
                int closing = authority.indexOf(']');
                if (closing < 2) {
                    throw new IllegalArgumentException("malformed STUN IPv6 authority");
                }
                host = authority.substring(1, closing);
                if (!host.matches("[0-9A-Fa-f:.]+") || host.indexOf(':') < 0) {
                    throw new IllegalArgumentException("invalid STUN IPv6 address");
                }
                if (closing + 1 < authority.length()) {
                    if (authority.charAt(closing + 1) != ':') {
                        throw new IllegalArgumentException("malformed STUN port");
                    }
                    portText = authority.substring(closing + 2);
                }
            } else {
                int colon = authority.lastIndexOf(':');
                if (colon >= 0) {
                    if (authority.indexOf(':') != colon) {
                        throw new IllegalArgumentException("STUN IPv6 must be bracketed");
                    }
                    host = authority.substring(0, colon);
                    portText = authority.substring(colon + 1);
                } else {
                    host = authority;
                }
                if (!validDnsOrIpv4Host(host)) {
                    throw new IllegalArgumentException("invalid STUN host");
                }
            }
            int port = 3478;
            if (portText != null) {
                if (portText.isEmpty() || !portText.matches("[0-9]{1,5}")) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException invalid) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
                if (port < 1 || port > 65535) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
            }
            return new StunAuthority(host, port);
        }

        /**
         * Rejects controls, spaces, non-ASCII, and the URL delimiters that could smuggle a path,
         * query, fragment or user part.
         */
        private static boolean containsForbidden(String value) {
            for (int i = 0; i < value.length(); i++) {
                char character = value.charAt(i);
                if (character <= 0x20
                        || character >= 0x7f
                        || "/?#@\\".indexOf(character) >= 0) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Each dot-separated label must be 1 to 63 letters, digits or hyphens, neither starting
         * nor ending with a hyphen. The -1 split limit keeps empty labels, so a trailing or
         * leading dot fails. Dotted IPv4 literals pass as ordinary labels.
         */
        private static boolean validDnsOrIpv4Host(String host) {
            if (host == null || host.isEmpty() || host.length() > 253) {
                return false;
            }
            for (String label : host.split("\\.", -1)) {
                if (label.isEmpty()
                        || label.length() > 63
                        || label.charAt(0) == '-'
                        || label.charAt(label.length() - 1) == '-') {
                    return false;
                }
                for (int i = 0; i < label.length(); i++) {
                    char character = label.charAt(i);
                    if (!((character >= 'a' && character <= 'z')
                            || (character >= 'A' && character <= 'Z')
                            || (character >= '0' && character <= '9')
                            || character == '-')) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Each callback only posts to the main handler, so all checks run on the main thread in
     * arrival order, and cancel() can drop any not yet run.
     */
    private final class EngineListener implements Listener {
        @Override
        public void onSignal(String peerId, long generation, String signalJSON) {
            post(() -> handleSignal(peerId, generation, signalJSON));
        }

        @Override public void onStatus(
                String peerId,
                long generation,
                String status,
                String reason
        ) {
            post(() -> handleStatus(peerId, generation, status, reason));
        }

        @Override public void onLoopback(
                String peerId,
                long generation,
                String address,
                long port,
                String username,
                String password,
                long expiresAt,
                String advertisedLocalEndpointJSON,
                String selectedRemoteEndpointJSON
        ) {
            post(() -> handleLoopback(
                    peerId,
                    generation,
                    address,
                    port,
                    username,
                    password,
                    expiresAt,
                    advertisedLocalEndpointJSON,
                    selectedRemoteEndpointJSON
            ));
        }
    }
}
