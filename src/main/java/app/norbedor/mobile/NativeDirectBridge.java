/*
 * Runs a token-guarded message channel between native code and one web page origin inside a
 * WebView, and checks every message in both directions. start() opens a WebMessage channel, hands
 * one port to the page along with a random token, and retries on a fixed back-off until the page
 * replies with an acknowledgement carrying that token. After that, inbound commands are checked
 * for an exact key set, strict JSON shape and bounded values, then passed to the Host, while the
 * send methods wrap outbound data in an envelope holding the same token. Handshake and message
 * handling run on the main looper. A lifecycle generation number, bumped on cancel or on any
 * failure, makes stale tasks, callbacks and callers drop out.
 */
package app.norbedor.mobile;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Callers keep the generation returned by start() and pass it back to each send; a send or queued
 * task carrying any other generation is refused or ignored.
 */
final class NativeDirectBridge {
    /**
     * Inbound types are ACK, STATUS_REQUEST, START, REMOTE_SIGNAL and RETIRE; native code sends
     * HANDSHAKE, STATUS, PEER_STATUS, SIGNAL and ICE.
     */
    static final String START = "native-direct-start-v1";
    static final String RETIRE = "native-direct-retire-v1";
    static final String ACK = "native-direct-ack-v1";
    static final String STATUS = "native-direct-status-v1";
    static final String STATUS_REQUEST = "native-direct-status-request-v1";
    static final String PEER_STATUS = "native-direct-peer-status-v1";
    static final String SIGNAL = "native-direct-signal-v1";
    static final String REMOTE_SIGNAL = "native-direct-remote-signal-v1";
    static final String ICE = "native-direct-loopback-ice-v1";
    static final String HANDSHAKE = "native-direct-handshake-v1";
    /**
     * VERSION is the 'v' of the bridge envelope, while SIGNAL_VERSION is the 'v' required inside a
     * signal object, so each is checked by its own helper.
     */
    static final int VERSION = 1;
    static final int SIGNAL_VERSION = 2;
    /**
     * Bounds raw inbound text, every outbound message and any signal JSON.
     */
    static final int MAX_MESSAGE_CHARS = 16_384;
    static final int MAX_TOKEN_CHARS = 96;
    static final int MAX_REASON_CHARS = 96;
    static final int MAX_FIELD_CHARS = 64;
    static final int MAX_ICE_CREDENTIAL_CHARS = 256;
    /**
     * A signal's expiresAt may be at most two minutes ahead of now, and a lease or a loopback
     * credential at most ten minutes ahead.
     */
    static final long MAX_SIGNAL_TTL_MS = 120_000;
    static final long MAX_LEASE_MS = 600_000;
    static final int MAX_ENDPOINTS = 16;
    static final int MAX_STUN_URLS = 4;
    static final int MAX_PEERS = 6;
    /**
     * Delays in milliseconds before the next handshake attempt, indexed by the attempt just made;
     * scheduleRetry stops once the index reaches 6, so attempts 0 to 6 run and the last wait is
     * 5000 ms.
     */
    private static final long[] RETRIES = new long[] {50, 200, 500, 1000, 2000, 5000};

    /**
     * handleMessage calls the handshake and command callbacks on the main looper with the bridge
     * generation, and a RuntimeException thrown from any of them closes the bridge.
     */
    interface Host {
        /**
         * Checked before each handshake attempt, on every inbound message and by every send, so
         * once it turns false sends fail and the next inbound message closes the bridge.
         */
        boolean isCurrentOrigin();
        void onHandshake(long generation);
        void onStart(long generation, StartCommand command);
        void onRetire(long generation, RetireCommand command);
        void onRemoteSignal(long generation, RemoteSignalCommand command);
        void onStatusRequest(long generation);
        /**
         * Receives the generation that was just closed; by then lifecycleGeneration has already
         * moved past it.
         */
        void onBridgeClosed(long generation);
    }

    /**
     * Built only by parseStart after every field passes validation; stunUrls holds one to four
     * distinct URLs.
     */
    static final class StartCommand {
        final String from, to, fromIncarnationId, toIncarnationId, attemptToken, eventId, capability;
        final long generation, expiresAt, leaseExpiresAt;
        final String[] stunUrls;
        StartCommand(String from, String to, String fromIncarnationId, String toIncarnationId, String attemptToken, long generation, long expiresAt, long leaseExpiresAt, String eventId, String capability, String[] stunUrls) {
            this.from = from; this.to = to; this.fromIncarnationId = fromIncarnationId; this.toIncarnationId = toIncarnationId;
            this.attemptToken = attemptToken; this.generation = generation; this.expiresAt = expiresAt; this.leaseExpiresAt = leaseExpiresAt;
            this.eventId = eventId; this.capability = capability; this.stunUrls = stunUrls;
        }
    }
    static final class RetireCommand {
        final String peerId; final long generation;
        RetireCommand(String peerId, long generation) { this.peerId = peerId; this.generation = generation; }
    }
    static final class RemoteSignalCommand {
        final String peerId; final long generation; final String signal;
        RemoteSignalCommand(String peerId, long generation, String signal) { this.peerId = peerId; this.generation = generation; this.signal = signal; }
    }

    /**
     * TOKEN accepts the 43-character output of randomToken, and CAPABILITY fixes the length of a
     * base64url value that decodes to 32 bytes.
     */
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{32,96}");
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,128}");
    private static final Pattern ATTEMPT = Pattern.compile("[A-Za-z0-9_-]{16,128}");
    private static final Pattern CAPABILITY = Pattern.compile("[A-Za-z0-9_-]{43}");
    /**
     * Used by isValidAttestation; the version text sent in the handshake, 0.1.0-mvp-debug, fits it
     * as three numbers plus a '-' suffix.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("[0-9]+\\.[0-9]+\\.[0-9]+(?:[-+][A-Za-z0-9.-]+)?");
    /**
     * Only a first character filter; isValidLiteralAddress still parses the address.
     */
    private static final Pattern LITERAL = Pattern.compile("[0-9A-Fa-f:.]+");

    private final WebView webView;
    private final String origin;
    private final Host host;
    /**
     * Handshake attempts, retries and inbound messages are all posted here, so they run one at a
     * time on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Bumped by cancel and closeAfterFailure; every queued task and every caller compares its
     * captured value against it.
     */
    private long lifecycleGeneration;
    /**
     * nativePort, token and handshakeComplete describe one channel and are reset together by
     * closePortOnly.
     */
    private WebMessagePort nativePort;
    private String token;
    private boolean handshakeComplete;
    /**
     * The pending retry Runnable, kept so cancelRetry can remove it from the handler.
     */
    private Runnable handshakeRetry;

    /**
     * Only null is checked here; origin is later parsed as the target Uri of the handshake post.
     */
    NativeDirectBridge(WebView webView, String origin, Host host) {
        if (webView == null || origin == null || host == null) throw new NullPointerException("bridge arguments");
        this.webView = webView; this.origin = origin; this.host = host;
    }
    /**
     * Drops any previous channel through cancel, then queues the first attempt with no delay. If
     * the origin is not current it still returns the new generation, but nothing is scheduled.
     * Example: a counter at 3 becomes 4 and 4 is returned.
     */
    long start() {
        cancel(); long generation = lifecycleGeneration;
        if (host.isCurrentOrigin()) scheduleHandshakeAttempt(generation, 0, 0);
        return generation;
    }
    /**
     * The increment comes first, so tasks and callbacks already queued for the old generation see
     * a mismatch and do nothing.
     */
    void cancel() { lifecycleGeneration += 1; cancelRetry(); closePortOnly(); }
    long generation() { return lifecycleGeneration; }
    /**
     * Same test as isCurrent, exposed so the owner can poll it.
     */
    boolean handshakeComplete(long generation) {
        return generation == lifecycleGeneration && handshakeComplete && nativePort != null && token != null && host.isCurrentOrigin();
    }

    /**
     * Bad arguments only return false, but a failure while building or posting closes the whole
     * bridge; a null reason is sent as JSON null.
     */
    boolean sendStatus(long generation, String status, String reason) {
        if (!isCurrent(generation) || !isStatus(status) || !isValidReason(reason)) return false;
        try {
            JSONObject message = envelope(STATUS);
            message.put("status", status);
            message.put("reason", reason == null ? JSONObject.NULL : reason);
            return postOrClose(generation, message.toString());
        } catch (JSONException | RuntimeException error) {
            closeAfterFailure(generation);
            return false;
        }
    }
    /**
     * Same flow as sendStatus, scoped to one peer; 'attested' is refused here although isStatus
     * accepts it.
     */
    boolean sendPeerStatus(long generation, String peerId, long peerGeneration, String status, String reason) {
        if (!isCurrent(generation) || !isValidId(peerId) || !isValidGeneration(peerGeneration) || !("probing".equals(status) || "connected".equals(status) || "unavailable".equals(status) || "failed".equals(status)) || !isValidReason(reason)) return false;
        try {
            JSONObject message = envelope(PEER_STATUS);
            message.put("peerId", peerId); message.put("generation", peerGeneration); message.put("status", status); message.put("reason", reason == null ? JSONObject.NULL : reason);
            return postOrClose(generation, message.toString());
        } catch (JSONException | RuntimeException error) { closeAfterFailure(generation); return false; }
    }
    /**
     * The signal is checked against the clock at send time and re-parsed, so it is embedded as a
     * nested object rather than as a string.
     */
    boolean sendSignal(long generation, String peerId, long peerGeneration, String signalJson) {
        if (!isCurrent(generation) || !isValidId(peerId) || !isValidGeneration(peerGeneration) || !isValidSignalJson(signalJson, System.currentTimeMillis())) return false;
        try {
            JSONObject message = envelope(SIGNAL);
            message.put("peerId", peerId); message.put("generation", peerGeneration); message.put("signal", new JSONObject(signalJson));
            return postOrClose(generation, message.toString());
        } catch (JSONException | RuntimeException error) { closeAfterFailure(generation); return false; }
    }
    boolean sendLoopback(long generation, String peerId, long peerGeneration, String address, int port, String username, String password, long expiresAt, String advertised, String selected) {
        long now = System.currentTimeMillis();
        if (!isCurrent(generation) || !isValidId(peerId) || !isValidGeneration(peerGeneration) || !isValidCredentials(address, port, username, password, expiresAt, now) || !isValidEndpointJson(advertised, now) || selected == null || !isValidEndpointJson(selected, now)) return false;
        try {
            JSONObject credentials = new JSONObject(); credentials.put("address", address); credentials.put("port", port); credentials.put("username", username); credentials.put("password", password); credentials.put("expiresAt", expiresAt);
            JSONObject message = envelope(ICE); message.put("peerId", peerId); message.put("generation", peerGeneration); message.put("credentials", credentials);
            message.put("advertisedLocalEndpoint", new JSONObject(advertised)); message.put("selectedRemoteEndpoint", new JSONObject(selected));
            return postOrClose(generation, message.toString());
        } catch (JSONException | RuntimeException error) { closeAfterFailure(generation); return false; }
    }

    /**
     * token is the one made by the current handshake; callers reach this only after isCurrent has
     * confirmed it is non-null.
     */
    private JSONObject envelope(String type) throws JSONException {
        JSONObject message = new JSONObject(); message.put("v", VERSION); message.put("type", type); message.put("token", token); return message;
    }
    private boolean isCurrent(long generation) {
        return generation == lifecycleGeneration && handshakeComplete && nativePort != null && token != null && host.isCurrentOrigin();
    }
    /**
     * Outbound text over MAX_MESSAGE_CHARS is handled like a failed post and closes the bridge.
     */
    private boolean postOrClose(long generation, String raw) {
        if (raw == null || raw.length() > MAX_MESSAGE_CHARS || !post(raw)) { closeAfterFailure(generation); return false; }
        return true;
    }
    /**
     * Errors from postMessage become false so postOrClose can close the bridge.
     */
    private boolean post(String raw) {
        try { nativePort.postMessage(new WebMessage(raw)); return true; } catch (RuntimeException error) { return false; }
    }

    /**
     * Stale requests are dropped here and again in handshakeAttempt, since the generation can
     * change between scheduling and running.
     */
    private void scheduleHandshakeAttempt(long generation, int attempt, long delay) {
        if (generation != lifecycleGeneration) return;
        Runnable task = () -> handshakeAttempt(generation, attempt);
        if (delay <= 0) mainHandler.post(task); else mainHandler.postDelayed(task, delay);
    }
    /**
     * Each attempt discards the previous channel and token, so an acknowledgement must carry the
     * token from the latest hello. The page receives ports[1] inside the hello, posted only to the
     * configured origin, while ports[0] stays native.
     */
    private void handshakeAttempt(long generation, int attempt) {
        if (generation != lifecycleGeneration || handshakeComplete || !host.isCurrentOrigin()) return;
        closePortOnly();
        WebMessagePort[] ports;
        try { ports = webView.createWebMessageChannel(); } catch (RuntimeException error) { ports = null; }
        // A failed or malformed channel creation uses up an attempt and falls back to the retry
        // schedule.
        if (ports == null || ports.length != 2 || ports[0] == null || ports[1] == null) { scheduleRetry(generation, attempt); return; }
        nativePort = ports[0]; token = randomToken();
        nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            // Re-posting moves handling onto the main looper, and the captured generation lets
            // handleMessage reject messages that arrive after a cancel or a failure.
            @Override public void onMessage(WebMessagePort port, WebMessage message) { mainHandler.post(() -> handleMessage(generation, port, message)); }
        });
        try {
            JSONObject attestation = new JSONObject();
            attestation.put("platform", "android"); attestation.put("engine", "norbedor-native-direct");
            attestation.put("version", "0.1.0-mvp-debug"); attestation.put("policy", "direct-only");
            JSONObject hello = new JSONObject(); hello.put("v", VERSION); hello.put("type", HANDSHAKE); hello.put("token", token); hello.put("attestation", attestation);
            webView.postWebMessage(new WebMessage(hello.toString(), new WebMessagePort[] { ports[1] }), Uri.parse(origin));
        } catch (JSONException | RuntimeException error) {
            closePortOnly(); scheduleRetry(generation, attempt); return;
        }
        // Keeps retrying until the page acknowledges the handshake.
        scheduleRetry(generation, attempt);
    }
    /**
     * cancelRetry first keeps at most one retry pending. Example: after attempt 2 fails or goes
     * unanswered, attempt 3 runs 500 ms later.
     */
    private void scheduleRetry(long generation, int attempt) {
        if (attempt >= RETRIES.length || generation != lifecycleGeneration) return;
        cancelRetry();
        handshakeRetry = () -> { handshakeRetry = null; scheduleHandshakeAttempt(generation, attempt + 1, 0); };
        mainHandler.postDelayed(handshakeRetry, RETRIES[attempt]);
    }

    /**
     * Every rejected message closes the bridge instead of being skipped. The raw text is checked
     * before parsing: the length bound, the strict scan for repeated keys, and a ban on
     * transferred ports.
     */
    private void handleMessage(long generation, WebMessagePort port, WebMessage message) {
        String raw = message == null ? null : message.getData();
        // Comparing with nativePort also rejects a message that arrives on a port from an earlier
        // attempt.
        if (generation != lifecycleGeneration || port == null || port != nativePort || !host.isCurrentOrigin() || !isValidBridgeMessage(raw) || hasDuplicateKeys(raw) || (message.getPorts() != null && message.getPorts().length != 0)) { closeAfterFailure(generation); return; }
        JSONObject object; String type;
        try { object = new JSONObject(raw); type = string(object, "type"); } catch (JSONException error) { closeAfterFailure(generation); return; }
        // Before the handshake completes, only an ACK with exactly v, type and the current token
        // is accepted; anything else closes the bridge.
        if (!handshakeComplete) {
            if (ACK.equals(type) && exactKeys(object, "v", "type", "token") && isVersion(object) && token.equals(string(object, "token"))) {
                handshakeComplete = true; cancelRetry();
                try { host.onHandshake(generation); } catch (RuntimeException error) { closeAfterFailure(generation); }
                return;
            }
            closeAfterFailure(generation); return;
        }
        // After the handshake, every message must carry version 1 and the handshake token before
        // its type is considered.
        if (!isVersion(object) || !token.equals(string(object, "token"))) { closeAfterFailure(generation); return; }
        try {
            if (STATUS_REQUEST.equals(type) && exactKeys(object, "v", "type", "token")) {
                host.onStatusRequest(generation);
            } else if (START.equals(type)) {
                StartCommand command = parseStart(object);
                if (command == null) { closeAfterFailure(generation); return; }
                host.onStart(generation, command);
            } else if (REMOTE_SIGNAL.equals(type)) {
                RemoteSignalCommand command = parseRemote(object); if (command == null) { closeAfterFailure(generation); return; }
                host.onRemoteSignal(generation, command);
            } else if (RETIRE.equals(type)) {
                RetireCommand command = parseRetire(object); if (command == null) { closeAfterFailure(generation); return; }
                host.onRetire(generation, command);
            } else closeAfterFailure(generation);
        } catch (RuntimeException error) { closeAfterFailure(generation); }
    }

    /**
     * Requires exactly the fifteen listed keys and the state 'descriptor'. Timestamps are checked
     * against the clock at parse time, and missing or non-integer numbers become Long.MIN_VALUE
     * and fail the range checks. Example: expiresAt = now + 30000 with leaseExpiresAt = now +
     * 300000 passes.
     */
    private static StartCommand parseStart(JSONObject object) {
        if (!exactKeys(object, "v", "type", "token", "state", "from", "to", "fromIncarnationId", "toIncarnationId", "attemptToken", "generation", "expiresAt", "leaseExpiresAt", "eventId", "capability", "stunUrls") || !"descriptor".equals(string(object, "state"))) return null;
        long now = System.currentTimeMillis(); String from = string(object, "from"), to = string(object, "to"), fIn=string(object,"fromIncarnationId"), tIn=string(object,"toIncarnationId"), att=string(object,"attemptToken"), eventId=string(object,"eventId"), cap=string(object,"capability");
        long generation = longValue(object, "generation"), expiresAt = longValue(object, "expiresAt"), leaseExpiresAt = longValue(object, "leaseExpiresAt");
        if (!isValidId(from) || !isValidId(to) || from.equals(to) || !isValidId(fIn) || !isValidId(tIn) || !isValidAttempt(att) || !isValidGeneration(generation) || !isValidExpiry(expiresAt, now) || !isValidLease(leaseExpiresAt, expiresAt, now) || !isValidId(eventId) || !isValidCapability(cap)) return null;
        JSONArray array = object.optJSONArray("stunUrls"); if (array == null || array.length() < 1 || array.length() > MAX_STUN_URLS) return null;
        String[] urls = new String[array.length()]; Set<String> seen = new HashSet<>();
        // A repeated URL fails seen.add and rejects the whole command.
        for (int index = 0; index < array.length(); index++) { String url = array.optString(index, null); if (!isValidStunUrl(url) || !seen.add(url)) return null; urls[index] = url; }
        return new StartCommand(from, to, fIn, tIn, att, generation, expiresAt, leaseExpiresAt, eventId, cap, urls);
    }
    /**
     * The signal is re-serialized from the parsed object and held to the same rules as outbound
     * signals.
     */
    private static RemoteSignalCommand parseRemote(JSONObject object) { if (!exactKeys(object, "v","type","token","peerId","generation","signal")) return null; String peer=string(object,"peerId"); long generation=longValue(object,"generation"); JSONObject signal=object.optJSONObject("signal"); return !isValidId(peer)||!isValidGeneration(generation)||signal==null||!isValidSignalJson(signal.toString(),System.currentTimeMillis()) ? null : new RemoteSignalCommand(peer,generation,signal.toString()); }
    /**
     * The generation must fall in 1 to 4294967295, and no key beyond the five listed may appear.
     */
    private static RetireCommand parseRetire(JSONObject object) { if (!exactKeys(object,"v","type","token","peerId","generation")) return null; String peer=string(object,"peerId"); long generation=longValue(object,"generation"); return !isValidId(peer)||!isValidGeneration(generation)?null:new RetireCommand(peer,generation); }

    /**
     * Runs once per generation: after the bump, a second failure for the same generation returns
     * early, so onBridgeClosed fires at most once for it.
     */
    private void closeAfterFailure(long generation) { if (generation != lifecycleGeneration) return; closePortOnly(); lifecycleGeneration += 1; cancelRetry(); host.onBridgeClosed(generation); }
    /**
     * Fields are cleared before close is called, so the bridge is reset even if close throws.
     */
    private void closePortOnly() { WebMessagePort port=nativePort; nativePort=null; token=null; handshakeComplete=false; if (port!=null) try{port.close();}catch(RuntimeException ignored){} }
    private void cancelRetry() { if (handshakeRetry!=null) { mainHandler.removeCallbacks(handshakeRetry); handshakeRetry=null; } }
    /**
     * 32 random bytes encode to 43 base64url characters without padding, inside TOKEN's range of
     * 32 to 96; the byte array is zeroed after encoding.
     */
    private static String randomToken(){ byte[] bytes=new byte[32]; new SecureRandom().nextBytes(bytes); String token=Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); Arrays.fill(bytes,(byte)0); return token; }
    /**
     * Empty text is rejected here, before any scan or parse.
     */
    static boolean isValidBridgeMessage(String raw){ return raw!=null && !raw.isEmpty() && raw.length()<=MAX_MESSAGE_CHARS; }
    static boolean isValidToken(String value){ return value!=null && TOKEN.matcher(value).matches(); }
    /**
     * Checks the same four values that handshakeAttempt puts in its attestation, with the version
     * capped at 64 characters.
     */
    static boolean isValidAttestation(String platform,String engine,String version,String policy){ return "android".equals(platform)&&"norbedor-native-direct".equals(engine)&&version!=null&&version.length()<=64&&VERSION_PATTERN.matcher(version).matches()&&"direct-only".equals(policy); }
    static boolean isValidReason(String value){ return value==null||isBounded(value,MAX_REASON_CHARS); }
    /**
     * Example: with now = 1000, expiresAt = 601000 is accepted and 601001 is rejected.
     */
    static boolean isValidCredentials(String address,int port,String username,String password,long expiresAt,long now){ return ("127.0.0.1".equals(address)||"::1".equals(address))&&port>=1&&port<=65535&&isBounded(username,MAX_ICE_CREDENTIAL_CHARS)&&isBounded(password,MAX_ICE_CREDENTIAL_CHARS)&&expiresAt>now&&expiresAt<=now+MAX_LEASE_MS; }
    static boolean isCurrentGeneration(long candidate,long current){ return candidate==current; }
    /**
     * 'attested' is valid only for sendStatus.
     */
    static boolean isStatus(String value) { return "attested".equals(value) || "probing".equals(value) || "connected".equals(value) || "unavailable".equals(value) || "failed".equals(value); }
    static boolean isValidId(String value) { return value != null && ID.matcher(value).matches(); }
    /**
     * The range is 1 to 4294967295, so the Long.MIN_VALUE that longValue returns for a missing
     * field is rejected.
     */
    static boolean isValidGeneration(long value) { return value >= 1L && value <= 0xffffffffL; }
    static boolean isValidExpiry(long value, long now) { return value > now && value <= now + MAX_SIGNAL_TTL_MS; }
    /**
     * Example: now = 0, expiry = 60000 and lease = 300000 pass; a lease equal to the expiry, or
     * above 600000, fails.
     */
    static boolean isValidLease(long lease,long expiry,long now) { return expiry>now && lease>expiry && lease<=now+MAX_LEASE_MS; }
    /**
     * The pattern allows 16 to 128 characters, and since they are all ASCII the byte check narrows
     * the upper bound to 64.
     */
    private static boolean isValidAttempt(String value) { return value != null && ATTEMPT.matcher(value).matches() && value.getBytes(StandardCharsets.UTF_8).length <= 64; }
    // Non-empty, within the limit, printable ASCII only.
    private static boolean isBounded(String value, int maximum) { if (value == null || value.isEmpty() || value.length() > maximum) return false; for (int index = 0; index < value.length(); index++) { char character = value.charAt(index); if (character < 0x20 || character > 0x7e) return false; } return true; }
    /**
     * Float and Double are excluded, so only integral number types count as the version.
     */
    private static boolean isVersion(JSONObject object) { Object value = object.opt("v"); return value instanceof Number && !(value instanceof Float) && !(value instanceof Double) && ((Number) value).longValue() == VERSION; }
    private static String string(JSONObject object, String key) { Object value = object.opt(key); return value instanceof String ? (String) value : null; }
    /**
     * Long.MIN_VALUE marks a missing, non-numeric or floating value, and every range check
     * downstream rejects it.
     */
    private static long longValue(JSONObject object, String key) { Object value = object.opt(key); return value instanceof Number && !(value instanceof Float) && !(value instanceof Double) ? ((Number) value).longValue() : Long.MIN_VALUE; }
    /**
     * JSONObject keeps one entry per key, so repeated keys are caught by hasDuplicateKeys on the
     * raw text, not here; with distinct expected names, a matching count plus no unknown key means
     * the key set is exact.
     */
    private static boolean exactKeys(JSONObject object, String... expected) { if (object.length() != expected.length) return false; Set<String> keys = new HashSet<>(); for (String key : expected) keys.add(key); Iterator<String> iterator = object.keys(); while (iterator.hasNext()) if (!keys.contains(iterator.next())) return false; return true; }

    // Strict structural scan of the raw text; rejects repeated object keys, escapes, trailing data and deep nesting.
    static boolean hasDuplicateKeys(String text) { int[] pos = new int[] {0}; try { scanValue(text, pos, 0); skip(text, pos); return pos[0] != text.length(); } catch (IllegalArgumentException error) { return true; } }
    private static void skip(String s, int[] pos) { while (pos[0] < s.length() && Character.isWhitespace(s.charAt(pos[0]))) pos[0]++; }
    /**
     * Recursive descent that builds nothing; any structural problem throws
     * IllegalArgumentException, which hasDuplicateKeys turns into true. A scalar is taken as the
     * run of characters up to the next comma or closing bracket and is left to the later
     * JSONObject parse. Example: {"a":1,"a":2} throws on the second "a".
     */
    private static void scanValue(String s, int[] pos, int depth) { if (depth > 64) throw new IllegalArgumentException(); skip(s,pos); if(pos[0]>=s.length())throw new IllegalArgumentException(); char c=s.charAt(pos[0]); if(c=='"'){scanString(s,pos);return;} if(c=='{'){pos[0]++;Set<String> keys=new HashSet<>();skip(s,pos);if(pos[0]<s.length()&&s.charAt(pos[0])=='}'){pos[0]++;return;}while(true){skip(s,pos);String key=scanString(s,pos);if(!keys.add(key))throw new IllegalArgumentException();skip(s,pos);if(pos[0]>=s.length()||s.charAt(pos[0]++)!=':')throw new IllegalArgumentException();scanValue(s,pos,depth+1);skip(s,pos);if(pos[0]>=s.length())throw new IllegalArgumentException();c=s.charAt(pos[0]++);if(c=='}')return;if(c!=',')throw new IllegalArgumentException();} } if(c=='['){pos[0]++;skip(s,pos);if(pos[0]<s.length()&&s.charAt(pos[0])==']'){pos[0]++;return;}while(true){scanValue(s,pos,depth+1);skip(s,pos);if(pos[0]>=s.length())throw new IllegalArgumentException();c=s.charAt(pos[0]++);if(c==']')return;if(c!=',')throw new IllegalArgumentException();} } int start=pos[0]; while(pos[0]<s.length()&&",]}".indexOf(s.charAt(pos[0]))<0)pos[0]++; if(start==pos[0])throw new IllegalArgumentException(); }
    /**
     * Any backslash or control character rejects the string, so two keys are equal only if their
     * raw text is equal.
     */
    private static String scanString(String s,int[] pos){ if(pos[0]>=s.length()||s.charAt(pos[0]++)!='"')throw new IllegalArgumentException(); StringBuilder b=new StringBuilder(); while(pos[0]<s.length()){char c=s.charAt(pos[0]++);if(c=='"')return b.toString();if(c=='\\'||c<' ')throw new IllegalArgumentException();b.append(c);} throw new IllegalArgumentException(); }
    /**
     * Accepts two shapes: a control shape without endpoints for the states retire, lease-renew and
     * probe-ready, and an endpoint shape for descriptor and probe-selected. probe-selected needs
     * exactly two endpoints, any signal holds at most 16, and two endpoints with the same
     * canonical address and port are rejected. Example: 2400::1 and 2400:0:0:0:0:0:0:1 on one port
     * count as duplicates.
     */
    static boolean isValidSignalJson(String raw,long now){ if(!isValidBridgeMessage(raw)||hasDuplicateKeys(raw))return false; try{JSONObject o=new JSONObject(raw); boolean endpoint=exactKeys(o,"v","type","state","from","to","fromIncarnationId","toIncarnationId","attemptToken","generation","expiresAt","leaseExpiresAt","eventId","capability","endpoints"); boolean control=exactKeys(o,"v","type","state","from","to","fromIncarnationId","toIncarnationId","attemptToken","generation","expiresAt","leaseExpiresAt","eventId","capability");if(!endpoint&&!control)return false; if(!isSignalVersion(o)||!"native-direct-signal".equals(string(o,"type"))||!isValidId(string(o,"from"))||!isValidId(string(o,"to"))||string(o,"from").equals(string(o,"to"))||!isValidId(string(o,"fromIncarnationId"))||!isValidId(string(o,"toIncarnationId"))||!isValidAttempt(string(o,"attemptToken"))||!isValidGeneration(longValue(o,"generation"))||!isValidExpiry(longValue(o,"expiresAt"),now)||!isValidLease(longValue(o,"leaseExpiresAt"),longValue(o,"expiresAt"),now)||!isValidId(string(o,"eventId"))||!isValidCapability(string(o,"capability")))return false; String state=string(o,"state"); if("retire".equals(state)||"lease-renew".equals(state)||"probe-ready".equals(state))return control; if(!endpoint||!("descriptor".equals(state)||"probe-selected".equals(state)))return false; JSONArray endpoints=o.optJSONArray("endpoints"); int count=endpoints==null?0:endpoints.length(); if(count<1||count>MAX_ENDPOINTS||("probe-selected".equals(state)&&count!=2))return false; Set<String> fingerprints=new HashSet<>(); for(int i=0;i<count;i++){ JSONObject endpointObject=endpoints.optJSONObject(i); if(!isValidEndpoint(endpointObject)||!fingerprints.add(endpointAddressPortKey(endpointObject)))return false; } return true; }catch(JSONException|RuntimeException error){return false;} }
    private static boolean isSignalVersion(JSONObject object) { Object value = object.opt("v"); return value instanceof Number && !(value instanceof Float) && !(value instanceof Double) && ((Number) value).longValue() == SIGNAL_VERSION; }
    // 43 base64url chars decoding to exactly 32 bytes, with unused trailing bits zero.
    static boolean isValidCapability(String value) { if (value == null || !CAPABILITY.matcher(value).matches()) return false; int tail = base64UrlValue(value.charAt(value.length() - 1)); if (tail < 0 || (tail & 3) != 0) return false; try { return Base64.getUrlDecoder().decode(value).length == 32; } catch (IllegalArgumentException error) { return false; } }
    /**
     * Gives the six-bit value that isValidCapability reads from the last character; 43 characters
     * carry 258 bits for 256 data bits, so its low two bits must be zero. Example: 'E' is 4 and
     * passes, 'F' is 5 and fails.
     */
    private static int base64UrlValue(char character) { if (character >= 'A' && character <= 'Z') return character - 'A'; if (character >= 'a' && character <= 'z') return character - 'a' + 26; if (character >= '0' && character <= '9') return character - '0' + 52; if (character == '-') return 62; if (character == '_') return 63; return -1; }
    /**
     * The raw text must pass the strict scan before parsing, just as inbound messages do.
     */
    static boolean isValidEndpointJson(String raw, long now) { if(raw==null||hasDuplicateKeys(raw))return false; try { return isValidEndpoint(new JSONObject(raw)); } catch (JSONException|RuntimeException error) { return false; } }
    /**
     * Compares fields of two valid endpoints; addresses are compared as written, unlike
     * endpointAddressPortKey, which canonicalizes them. A missing mappingProtocol on both sides
     * counts as equal.
     */
    static boolean endpointJsonEquals(String left,String right){ if(left==null||right==null)return false; try{JSONObject a=new JSONObject(left),b=new JSONObject(right); if(!isValidEndpoint(a)||!isValidEndpoint(b))return false; return string(a,"type").equals(string(b,"type"))&&string(a,"address").equals(string(b,"address"))&&longValue(a,"port")==longValue(b,"port")&&string(a,"transport").equals(string(b,"transport"))&&(string(a,"mappingProtocol")==null?string(b,"mappingProtocol")==null:string(a,"mappingProtocol").equals(string(b,"mappingProtocol")));}catch(JSONException|RuntimeException error){return false;} }
    private static boolean isValidEndpoint(JSONObject o){ if(o==null)return false; String type=string(o,"type"),address=string(o,"address"),transport=string(o,"transport");long port=longValue(o,"port"); if(type==null||address==null||!isValidLiteralAddress(address)||port<1||port>65535||!"udp".equals(transport))return false; boolean ipv4=address.indexOf('.')>=0; if("port-map".equals(type)){ String protocol=string(o,"mappingProtocol"); if(!exactKeys(o,"type","address","port","transport","mappingProtocol")||!("upnp-igd".equals(protocol)||"nat-pmp".equals(protocol)||"pcp".equals(protocol))||(ipv4?!isPublicIpv4(address):!isGlobalIpv6(address)))return false; } else { if(!exactKeys(o,"type","address","port","transport")||!("host".equals(type)||"global-v6".equals(type)||"srflx".equals(type)))return false; if("global-v6".equals(type)&&(ipv4||!isGlobalIpv6(address)))return false; if("srflx".equals(type)&&(!ipv4||!isPublicIpv4(address)))return false; if("host".equals(type)&&isSpecialHost(address))return false; } return true; }
    /**
     * The length prefix keeps the key unambiguous although IPv6 text contains colons; if parsing
     * fails, the address is used as given.
     */
    private static String endpointAddressPortKey(JSONObject o){ String address=string(o,"address"); long port=longValue(o,"port"); try{InetAddress parsed=InetAddress.getByName(address); address=parsed.getHostAddress().toLowerCase(Locale.ROOT);}catch(Exception ignored){} return address.length()+":"+address+":"+port; }
    /**
     * A dotted address must match four groups of 1 to 3 digits and equal its own canonical text,
     * while text without a dot must parse to 16 bytes. IPv6 text with an embedded dotted part
     * fails the four-group pattern.
     */
    private static boolean isValidLiteralAddress(String address){ if(address.length()<3||address.length()>45||!LITERAL.matcher(address).matches()||(address.indexOf('.')>=0&&!address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}"))||(address.indexOf('.')<0&&address.indexOf(':')<0))return false; try{InetAddress parsed=InetAddress.getByName(address);String canonical=parsed.getHostAddress();return address.indexOf('.')>=0?canonical.equals(address):parsed.getAddress().length==16;}catch(Exception error){return false;} }
    /**
     * A parse failure counts as special, so a host endpoint at that address is rejected.
     */
    private static boolean isSpecialHost(String address){ try{InetAddress parsed=InetAddress.getByName(address);return parsed.isAnyLocalAddress()||parsed.isLoopbackAddress()||parsed.isMulticastAddress();}catch(Exception error){return true;} }
    private static boolean isPublicIpv4(String address){ try{byte[] b=InetAddress.getByName(address).getAddress();int one=b[0]&255,two=b[1]&255,three=b[2]&255;return !(one==0||one==10||one==127||one>=224||(one==100&&two>=64&&two<=127)||(one==169&&two==254)||(one==172&&two>=16&&two<=31)||(one==192&&two==168)||(one==192&&two==0&&three==0)||(one==192&&two==0&&three==2)||(one==192&&two==88&&three==99)||(one==198&&two>=18&&two<=19)||(one==198&&two==51&&three==100)||(one==203&&two==0&&three==113));}catch(Exception error){return false;} }
    /**
     * The first 16 bits must lie in 0x2000 to 0x3fff, with the 2001:0db8 prefix excluded. Example:
     * 2400::1 gives high = 0x2400 and passes; fe80::1 gives 0xfe80 and fails.
     */
    private static boolean isGlobalIpv6(String address){ try{byte[] b=InetAddress.getByName(address).getAddress(); if(b.length!=16)return false; int high=((b[0]&255)<<8)|(b[1]&255),next=((b[2]&255)<<8)|(b[3]&255); return high>=0x2000&&high<=0x3fff&&!(high==0x2001&&next==0x0db8)&&!isSpecialHost(address);}catch(Exception error){return false;} }
    /**
     * Example: 'stun:' alone is five characters and fails the minimum of six; any value holding a
     * path, query, fragment, '@', backslash or space is rejected.
     */
    private static boolean isValidStunUrl(String value){ return value!=null&&value.length()>=6&&value.length()<=256&&value.startsWith("stun:")&&value.indexOf('/')<0&&value.indexOf('?')<0&&value.indexOf('#')<0&&value.indexOf('@')<0&&value.indexOf('\\')<0&&value.indexOf(' ')<0; }
}
