/*
 * Coordinates direct peer connections for one WebView page, keeping one session per peer id and
 * sitting between the DirectPeerBridge signaling channel and the MobileEngine. The constructor
 * wires signaling and a HostListener and, on Wi-Fi only, gives the engine a gateway and local IPv4
 * hint. Calls carry a requestEpoch that isCurrent checks against the stored epoch, the signaling
 * generation and the page origin. startPeer creates sessions and queues address resolution,
 * handleRemoteSignal checks signals before the engine sees them, and rejectPeer, fail, retireAll
 * and reset tear sessions down. resolveStunServers is a static helper that validates STUN URLs and
 * resolves them under a time bound.
 */
package app.bridge;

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

import app.norbedor.mobile.LauncherActivity;

import tallanor.MobileEngine;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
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

public final class NativeDirectManager {

    /**
     * Null-safe for both the session and its future. The field is cleared before cancel(true),
     * which also interrupts a resolution already running, so a second call finds nothing to
     * cancel.
     */
    public static void cancelResolve(PeerSession session) {
        Future future = session == null ? null : session.resolveFuture;
        if (future != null) {
            session.resolveFuture = null;
            future.cancel(true);
        }
    }

    public final LauncherActivity activity;
    public final WebView webView;
    public final String expectedUrl;
    public final MobileEngine engine;
    public final DirectPeerBridge signaling;
    /**
     * Every posted runnable is tagged with callbackToken, so reset can remove all pending ones at
     * once.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The same token is passed by post and to removeCallbacksAndMessages in reset.
     */
    public final Object callbackToken = new Object();
    /**
     * startPeer submits each session's resolver task here, so resolutions run one at a time in
     * submission order.
     */
    public final ExecutorService singleExecutor =
            Executors.newSingleThreadExecutor(new StunThreadFactory(0));
    /**
     * Four fixed threads, separate from singleExecutor, so work queued here does not wait behind
     * resolver tasks.
     */
    public final ExecutorService workerPool =
            Executors.newFixedThreadPool(4, new StunThreadFactory(1));
    /**
     * Keyed by fromPeer; startPeer caps it at six entries and refuses a second session for the
     * same id.
     */
    public final HashMap<String, PeerSession> sessions = new HashMap<>();
    /**
     * 0 never counts as current; reset sets it to 0, so nothing passes isCurrent until a nonzero
     * epoch equal to signaling.generation is set.
     */
    public long epoch;
    /**
     * Once true, isPageTrusted, and with it isCurrent, is false for every epoch.
     */
    public boolean closed;

    public NativeDirectManager(
            LauncherActivity activity,
            WebView webView,
            String expectedUrl,
            MobileEngine engine) {
        // Only webView and expectedUrl are checked here; isPageTrusted and the signaling bridge
        // rely on both.
        if (webView == null || expectedUrl == null) {
            throw new NullPointerException("native direct arguments");
        }
        this.activity = activity;
        this.webView = webView;
        this.expectedUrl = expectedUrl;
        this.engine = engine;
        signaling = new DirectPeerBridge(webView, expectedUrl, this);
        try {
            // A listener that cannot be installed is ignored, and the manager is still built.
            engine.setListener(new HostListener(this));
        } catch (RuntimeException failure) {
        }
        // Port-mapping hints are best effort: they are only set on Wi-Fi, and any exception is
        // dropped so the constructor never fails because of them.
        try {
            ConnectivityManager connectivity = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = connectivity == null ? null : connectivity.getActiveNetwork();
            NetworkCapabilities capabilities = network == null
                    ? null : connectivity.getNetworkCapabilities(network);
            if (capabilities == null || !capabilities.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI)) {
                return;
            }
            LinkProperties links = connectivity.getLinkProperties(network);
            if (links == null) {
                return;
            }
            String localIp = null;
            for (LinkAddress address : links.getLinkAddresses()) {
                InetAddress value = address.getAddress();
                if (value instanceof Inet4Address && !value.isLoopbackAddress()) {
                    localIp = value.getHostAddress();
                    break;
                }
            }
            String gateway = null;
            for (RouteInfo route : links.getRoutes()) {
                if (route.isDefaultRoute() && route.getGateway() instanceof Inet4Address) {
                    gateway = route.getGateway().getHostAddress();
                    break;
                }
            }
            // Both values are needed; with only one, no hint is set.
            if (localIp != null && gateway != null) {
                engine.setPortMappingHints(gateway, localIp);
            }
        } catch (Exception ignored) {
        }
    }

    public void reset() {
        // Posted runnables are removed first, so none runs against sessions being retired.
        mainHandler.removeCallbacksAndMessages(callbackToken);
        retireAll();
        // Bumping the generation invalidates every epoch handed out earlier. With epoch and
        // generation both 5, isCurrent(5) fails afterwards, because generation is 6 and epoch is
        // 0.
        signaling.generation += 1;
        signaling.cancelPendingRetry();
        signaling.closePort();
        epoch = 0;
    }

    public void retireAll() {
        // Removal goes through the iterator so the map can shrink during the loop. Engine errors
        // do not stop it, and unlike fail, no status is reported.
        Iterator<PeerSession> iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            PeerSession session = iterator.next();
            cancelResolve(session);
            try {
                engine.retire(session.fromPeer, session.generation);
            } catch (Exception ignored) {
                // The session is already being removed.
            }
            iterator.remove();
        }
    }

    public boolean isCurrent(long requestEpoch) {
        // Example: with epoch 7 and signaling.generation 7, isCurrent(7) holds only while the
        // manager is not closed and the page is on the expected origin.
        return requestEpoch != 0
                && requestEpoch == epoch
                && requestEpoch == signaling.generation
                && isPageTrusted();
    }

    public boolean isPageTrusted() {
        // Reads the WebView's current URL, so navigating to another origin makes every request
        // stale.
        return !closed && WebPermissions.isSameOrigin(expectedUrl, webView.getUrl());
    }

    public void handleRemoteSignal(long requestEpoch, RemoteSignal event) {
        if (!isCurrent(requestEpoch)) {
            return;
        }
        PeerSession session = sessions.get(event.peerId);
        // A missing session or another generation goes to rejectPeer, which still retires that id
        // and generation in the engine.
        if (session == null || session.generation != event.generation) {
            rejectPeer(requestEpoch, event.peerId, event.generation);
            return;
        }
        boolean duplicateDescriptor = false;
        long now = System.currentTimeMillis();
        // The raw payload is checked against the current time before it is parsed.
        if (!DirectPeerBridge.isValidSignal(event.payload, now)) {
            rejectPeer(requestEpoch, event.peerId, event.generation);
            return;
        }
        try {
            JSONObject message = new JSONObject(event.payload);
            // Sender, receiver, generation and both incarnation ids must equal the session's
            // values, and the message must not have expired. Missing fields read as "", -1 or 0,
            // and an expiresAt of 0 always counts as expired.
            if (!session.fromPeer.equals(message.optString("from", ""))
                    || !session.toPeer.equals(message.optString("to", ""))
                    || message.optLong("generation", -1) != session.generation
                    || !session.fromIncarnationId
                            .equals(message.optString("fromIncarnationId", ""))
                    || !session.toIncarnationId
                            .equals(message.optString("toIncarnationId", ""))
                    || message.optLong("expiresAt", 0) <= System.currentTimeMillis()) {
                rejectPeer(requestEpoch, event.peerId, event.generation);
                return;
            }
            String attemptToken = message.optString("attemptToken", "");
            String capability = message.optString("capability", "");
            // The first accepted signal must be a descriptor, and it pins attemptToken and
            // capability on the session; every later signal must carry the same two values.
            if (session.attemptToken != null) {
                if (!session.attemptToken.equals(attemptToken)
                        || !session.capability.equals(capability)) {
                    rejectPeer(requestEpoch, event.peerId, event.generation);
                    return;
                }
            } else if (!"descriptor".equals(message.optString("state", ""))) {
                rejectPeer(requestEpoch, event.peerId, event.generation);
                return;
            } else {
                session.attemptToken = attemptToken;
                session.capability = capability;
            }
            // The first descriptor's signature is stored. A later descriptor with the same
            // signature is a duplicate and is not forwarded, while a different one ends the
            // session.
            if ("descriptor".equals(message.optString("state", ""))) {
                String descriptor = descriptorSignature(message);
                if (session.descriptorSignature != null) {
                    if (!session.descriptorSignature.equals(descriptor)) {
                        rejectPeer(requestEpoch, event.peerId, event.generation);
                        return;
                    }
                    duplicateDescriptor = true;
                } else {
                    session.descriptorSignature = descriptor;
                }
            }
        } catch (Exception malformed) {
            rejectPeer(requestEpoch, event.peerId, event.generation);
            return;
        }
        if (duplicateDescriptor) {
            return;
        }
        try {
            // Only here does the payload reach the engine; an engine failure removes the session
            // through fail with "remote-signal-failed".
            engine.acceptRemoteSignal(event.peerId, event.generation, event.payload);
        } catch (Exception failure) {
            fail(requestEpoch, session, "remote-signal-failed");
        }
    }

    /** Appends a length-prefixed field so that concatenated values stay unambiguous. */
    public static void appendField(StringBuilder out, String value) {
        // "ab" gives "2:ab|" and null gives "0:|". Without the prefix, "a|" then "b" and "a" then
        // "|b" would both read "a||b|"; with it they read "2:a||1:b|" and "1:a|2:|b|".
        String safe = value == null ? "" : value;
        out.append(safe.length()).append(':').append(safe).append('|');
    }

    public static String descriptorSignature(JSONObject message) throws JSONException {
        // Only descriptor messages have a signature; handleRemoteSignal calls this only for them.
        if (!"descriptor".equals(message.optString("state", ""))) {
            throw new JSONException("descriptor state required");
        }
        // Fields go in a fixed order. Fields not listed do not affect the result, so two
        // descriptors that differ only in them count as duplicates.
        StringBuilder out = new StringBuilder(512);
        appendField(out, message.optString("state", ""));
        appendField(out, message.optString("from", ""));
        appendField(out, message.optString("to", ""));
        appendField(out, message.optString("fromIncarnationId", ""));
        appendField(out, message.optString("toIncarnationId", ""));
        appendField(out, message.optString("attemptToken", ""));
        // A missing number becomes Long.MIN_VALUE, so it stays distinct from an explicit 0.
        appendField(out, Long.toString(message.optLong("generation", Long.MIN_VALUE)));
        appendField(out, Long.toString(message.optLong("expiresAt", Long.MIN_VALUE)));
        appendField(out, message.optString("eventId", ""));
        appendField(out, message.optString("capability", ""));
        JSONArray endpoints = message.optJSONArray("endpoints");
        // One to sixteen endpoints are accepted, and the count is part of the signature, so
        // endpoint lists of different lengths cannot line up.
        if (endpoints == null || endpoints.length() < 1 || endpoints.length() > 16) {
            throw new JSONException("bounded descriptor endpoints required");
        }
        appendField(out, Integer.toString(endpoints.length()));
        for (int index = 0; index < endpoints.length(); index++) {
            JSONObject endpoint = endpoints.optJSONObject(index);
            if (endpoint == null) {
                throw new JSONException("endpoint object required");
            }
            appendField(out, endpoint.optString("type", ""));
            appendField(out, endpoint.optString("address", ""));
            appendField(out, Long.toString(endpoint.optLong("port", Long.MIN_VALUE)));
            appendField(out, endpoint.optString("transport", ""));
            appendField(out, endpoint.optString("mappingProtocol", ""));
        }
        return out.toString();
    }

    public void startPeer(long requestEpoch, EngineConfig config) {
        // A stale epoch is dropped silently; when current, a seventh session or a second one for
        // the same fromPeer is refused with status "failed".
        if (!isCurrent(requestEpoch)
                || sessions.size() >= 6
                || sessions.containsKey(config.fromPeer)) {
            if (isCurrent(requestEpoch)) {
                signaling.peerStatus(
                        requestEpoch, config.fromPeer, config.generation,
                        "failed", "peer-limit-or-duplicate");
            }
            return;
        }
        // Reported as "unavailable", and no session is stored.
        if (!engine.isAvailable()) {
            signaling.peerStatus(
                    requestEpoch, config.fromPeer, config.generation,
                    "unavailable", "engine-unavailable");
            return;
        }
        // The session is stored and reported as "probing" before the network lookup, so every
        // later failure goes through fail, which removes it and reports "failed".
        PeerSession session = new PeerSession(config);
        sessions.put(session.fromPeer, session);
        signaling.peerStatus(requestEpoch, session.fromPeer, session.generation,
                "probing", null);
        Network network = null;
        try {
            // A throw and a null network both end in "stun-network-unavailable".
            ConnectivityManager connectivity = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            network = connectivity == null ? null : connectivity.getActiveNetwork();
        } catch (RuntimeException failure) {
            network = null;
        }
        if (network == null) {
            fail(requestEpoch, session, "stun-network-unavailable");
            return;
        }
        try {
            // The future is kept on the session so cancelResolve can interrupt the task when the
            // session is retired.
            session.resolveFuture = singleExecutor.submit(
                    new BridgeTask(this, requestEpoch, session, config, network));
        } catch (RejectedExecutionException failure) {
            fail(requestEpoch, session, "stun-resolver-unavailable");
        }
    }

    /**
     * Invalid identifiers are ignored entirely. The engine is told to retire even with no stored
     * session, but status is reported only when a session of that generation was removed; a
     * newer generation under the same peer id stays.
     */
    public void rejectPeer(long requestEpoch, String peerId, long generation) {
        if (!DirectPeerBridge.isValidPeerId(peerId)
                || !DirectPeerBridge.isValidGeneration(generation)) {
            return;
        }
        PeerSession session = sessions.get(peerId);
        if (session == null || session.generation != generation) {
            session = null;
        } else {
            sessions.remove(peerId);
        }
        // cancelResolve is a no-op for null, so a newer session's resolution keeps running.
        cancelResolve(session);
        try {
            engine.retire(peerId, generation);
        } catch (Exception ignored) {
        }
        if (session != null) {
            signaling.peerStatus(requestEpoch, peerId, generation,
                    "failed", "invalid-peer-event");
        }
    }

    public void fail(long requestEpoch, PeerSession session, String reason) {
        if (session == null) {
            return;
        }
        // Removes whatever is stored under this peer id, cancels resolution and retires it in the
        // engine. Engine errors are ignored, so "failed" with the given reason is always reported.
        sessions.remove(session.fromPeer);
        cancelResolve(session);
        try {
            engine.retire(session.fromPeer, session.generation);
        } catch (Exception ignored) {
            // The session has already been removed.
        }
        signaling.peerStatus(requestEpoch, session.fromPeer, session.generation,
                "failed", reason);
    }

    public void post(Runnable runnable) {
        // Tagged with callbackToken so that reset removes it. uptimeMillis() means it runs as soon
        // as the queue allows.
        mainHandler.postAtTime(runnable, callbackToken, SystemClock.uptimeMillis());
    }

    /**
     * Resolves up to four STUN URLs into at most four address-based STUN URLs,
     * taking candidates from each server in turn.
     */
    public static String[] resolveStunServers(
            Network targetNetwork,
            String[] urls,
            ExecutorService workerPool) throws UnknownHostException, TimeoutException, InterruptedException {
        // One to four URLs and a lookup pool are required; a violation throws
        // IllegalArgumentException before any lookup starts.
        if (urls.length < 1 || urls.length > 4) {
            throw new IllegalArgumentException("bounded STUN configuration required");
        }
        if (workerPool == null) {
            throw new IllegalArgumentException("STUN lookup executor required");
        }

        UnknownHostException lastLookupFailure = null;
        // One 8-second budget covers all lookups: if the first takes 6 seconds, the next may wait
        // at most 2.
        final long lookupDeadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(8);
        ArrayList<ArrayList<String>> candidateGroups = new ArrayList<>(urls.length);
        for (String url : urls) {
            // The "stun:" prefix plus at least one authority character, at most 256 characters in
            // all.
            if (url == null || url.length() < 6 || url.length() > 256
                    || !url.startsWith("stun:")) {
                throw new IllegalArgumentException("unsupported STUN URL");
            }
            String authority = url.substring("stun:".length());
            if (authority.isEmpty() || authority.contains("..")) {
                throw new IllegalArgumentException("malformed STUN authority");
            }
            // Rejects control characters, space, non-ASCII and any of / ? # @ \ in the authority.
            for (int index = 0; index < authority.length(); index++) {
                char current = authority.charAt(index);
                if (current <= 0x20 || current >= 0x7f
                        || "/?#@\\".indexOf(current) >= 0) {
                    throw new IllegalArgumentException("malformed STUN authority");
                }
            }

            String host;
            String portText;
            // "[2001:db8::1]:3479" gives host "2001:db8::1" and port text "3479". A missing
            // closing bracket or an empty "[]" leaves close below 2.
            if (authority.charAt(0) == '[') {
                int close = authority.indexOf(']');
                if (close < 2) {
                    throw new IllegalArgumentException("malformed STUN IPv6 authority");
                }
                host = authority.substring(1, close);
                // The host must consist of hex digits, colons and dots and contain at least one
                // colon.
                if (!host.matches("[0-9A-Fa-f:.]+") || host.indexOf(':') < 0) {
                    throw new IllegalArgumentException("invalid STUN IPv6 address");
                }
                portText = close + 1 < authority.length()
                        ? authority.substring(close + 2)
                        : null;
                // Anything after ']' must start with ':'; "[::1]:" leaves an empty port text,
                // which is rejected below.
                if (close + 1 < authority.length() && authority.charAt(close + 1) != ':') {
                    throw new IllegalArgumentException("malformed STUN port");
                }
            } else {
                // More than one colon outside brackets is refused; "example.org:19302" splits into
                // host "example.org" and port text "19302".
                int firstColon = authority.lastIndexOf(':');
                if (firstColon >= 0) {
                    if (authority.indexOf(':') != firstColon) {
                        throw new IllegalArgumentException("STUN IPv6 must be bracketed");
                    }
                    host = authority.substring(0, firstColon);
                    portText = authority.substring(firstColon + 1);
                } else {
                    host = authority;
                    portText = null;
                }
                if (host == null || host.isEmpty() || host.length() > 253) {
                    throw new IllegalArgumentException("invalid STUN host");
                }
                // The -1 limit keeps trailing empty strings, so "example.org." has an empty last
                // label and is rejected. Labels hold 1 to 63 letters, digits or hyphens and may
                // not start or end with a hyphen; dotted IPv4 literals pass as digit labels.
                for (String label : host.split("\\.", -1)) {
                    if (label.isEmpty() || label.length() > 63 || label.charAt(0) == '-'
                            || label.charAt(label.length() - 1) == '-') {
                        throw new IllegalArgumentException("invalid STUN host");
                    }
                    for (int index = 0; index < label.length(); index++) {
                        char current = label.charAt(index);
                        if (!((current >= 'a' && current <= 'z')
                                || (current >= 'A' && current <= 'Z')
                                || (current >= '0' && current <= '9') || current == '-')) {
                            throw new IllegalArgumentException("invalid STUN host");
                        }
                    }
                }
            }

            // 3478 is the standard STUN port, used when none is given.
            int port = 3478;
            if (portText != null) {
                // "99999" passes the digit pattern but fails the range check, and so does "0".
                if (portText.isEmpty() || !portText.matches("[0-9]{1,5}")) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
                try {
                    port = Integer.parseInt(portText);
                } catch (NumberFormatException invalidPort) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
                if (port < 1 || port > 65535) {
                    throw new IllegalArgumentException("invalid STUN port");
                }
            }

            final HostPort hostPort = new HostPort(host, port);
            Future<InetAddress[]> pending = null;
            try {
                // An exhausted budget throws TimeoutException, which the catch below rethrows, so
                // the remaining URLs are not tried.
                long remaining = lookupDeadline - System.nanoTime();
                if (remaining <= 0) {
                    throw new TimeoutException("bounded STUN lookup timed out");
                }
                pending = workerPool.submit(new HostResolveTask(targetNetwork, hostPort));
                InetAddress[] addresses = pending.get(remaining, TimeUnit.NANOSECONDS);
                // A null result adds no group for this URL and moves on to the next one.
                if (addresses == null) {
                    continue;
                }
                ArrayList<String> candidates = new ArrayList<>(Math.min(addresses.length, 4));
                for (InetAddress address : addresses) {
                    // Wildcard, loopback, link-local and multicast addresses are skipped, as are
                    // addresses whose text carries a '%' scope suffix.
                    if (address == null
                            || address.isAnyLocalAddress()
                            || address.isLoopbackAddress()
                            || address.isLinkLocalAddress()
                            || address.isMulticastAddress()) {
                        continue;
                    }
                    String ip = address.getHostAddress();
                    byte[] raw = address.getAddress();
                    if (ip == null || ip.indexOf('%') >= 0 || raw == null) {
                        continue;
                    }
                    candidates.add(raw.length == 16
                            ? "stun:[" + ip + "]:" + port
                            : "stun:" + ip + ":" + port);
                }
                if (!candidates.isEmpty()) {
                    ArrayList<String> distinctCandidates = new ArrayList<>(candidates);
                    // Each URL's candidates are ordered by StunUrlComparator and cut to four;
                    // duplicates are dropped later by the set.
                    Collections.sort(distinctCandidates, new StunUrlComparator());
                    if (distinctCandidates.size() > 4) {
                        distinctCandidates = new ArrayList<>(
                                distinctCandidates.subList(0, 4));
                    }
                    candidateGroups.add(distinctCandidates);
                }
            } catch (TimeoutException timeout) {
                if (pending != null) {
                    pending.cancel(true);
                }
                throw timeout;
            } catch (InterruptedException interrupted) {
                if (pending != null) {
                    pending.cancel(true);
                }
                throw interrupted;
            } catch (ExecutionException failure) {
                Throwable cause = failure.getCause();
                if (cause instanceof UnknownHostException) {
                    lastLookupFailure = (UnknownHostException) cause;
                } else if (cause instanceof SecurityException) {
                    throw (SecurityException) cause;
                } else {
                    throw new IllegalArgumentException("STUN lookup failed");
                }
            }
        }
        if (candidateGroups.size() > 4) {
            throw new IllegalArgumentException("bounded STUN candidates required");
        }

        // The insertion-ordered set takes the first candidate of each URL in URL order, then the
        // second of each, and so on, up to four. Groups A=[a1,a2,a3] and B=[b1] give a1, b1, a2,
        // a3.
        LinkedHashSet<String> uniqueCandidates = new LinkedHashSet<>();
        for (ArrayList<String> group : candidateGroups) {
            if (group == null || group.isEmpty()) {
                continue;
            }
            if (uniqueCandidates.size() == 4) {
                break;
            }
            uniqueCandidates.add(group.get(0));
        }
        // A rank that no group reaches sets found false and ends the loop. A duplicate does not
        // grow the set, so the next rank is tried.
        for (int rank = 1; uniqueCandidates.size() < 4; rank++) {
            boolean found = false;
            for (ArrayList<String> group : candidateGroups) {
                if (group == null || rank >= group.size()) {
                    continue;
                }
                found = true;
                uniqueCandidates.add(group.get(rank));
                if (uniqueCandidates.size() == 4) {
                    break;
                }
            }
            if (!found) {
                break;
            }
        }
        // With no candidates, the last unknown-host failure is thrown if there was one, otherwise
        // a generic UnknownHostException.
        if (uniqueCandidates.isEmpty()) {
            if (lastLookupFailure != null) {
                throw lastLookupFailure;
            }
            throw new UnknownHostException("no usable STUN address");
        }
        return uniqueCandidates.toArray(new String[0]);
    }
}
