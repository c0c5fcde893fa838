/*
 * Frames status messages sent to a page over a WebMessagePort, and validates the JSON shapes of
 * direct-peer signals, endpoints and STUN URL lists. Outbound messages pass isCurrent, are wrapped
 * by createEnvelope with the channel token and sent by postMessage. A failed send calls
 * resetGeneration, which closes the port, bumps generation so older callers become stale and
 * cancels any pending handshake retry. When that generation equals the host's epoch, it also
 * retires the host's peers. Inbound text is checked by a strict scanner before org.json parses it,
 * then by exact-key and pattern checks that return null or false on any deviation.
 */
package app.bridge;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DirectPeerBridge {
  /**
   * Delay before each handshake retry, indexed by retryIndex. scheduleRetry stops once the index
   * reaches 6, so there are at most six retries, waiting 8750 ms in total.
   */
  public static final long[] retryDelaysMs = new long[]{50L, 200L, 500L, 1000L, 2000L, 5000L};

  public final WebView webView;
  public final String origin;
  public final NativeDirectManager host;
  /**
   * Bound to the main looper, so retries run on the UI thread. cancelPendingRetry must remove them
   * through this same handler.
   */
  public final Handler handler = new Handler(Looper.getMainLooper());

  /**
   * closePort clears port, token and ready together, and isCurrent needs all three. Raising
   * generation makes every caller holding an older value stale.
   */
  public WebMessagePort port;
  public String token;
  public boolean ready;
  public long generation;
  /**
   * The single queued retry, kept so that a new schedule or a reset can cancel it.
   */
  public DirectHandshakeTask pendingRetry;

  /**
   * Every pattern is used with matches(), so it must cover the whole string. Peer ids are 1 to 128
   * URL-safe characters, tokens 16 to 128 and capabilities exactly 43. addressPattern only limits
   * the character set, and isValidEndpoint does the real parsing.
   */
  public static final Pattern peerIdPattern =
      Pattern.compile("[A-Za-z0-9_-]{1,128}");
  public static final Pattern tokenPattern =
      Pattern.compile("[A-Za-z0-9_-]{16,128}");
  public static final Pattern capabilityPattern =
      Pattern.compile("[A-Za-z0-9_-]{43}");
  public static final Pattern addressPattern =
      Pattern.compile("[0-9A-Fa-f:.]+");

  public DirectPeerBridge(WebView webView, String origin, NativeDirectManager host) {
    if (webView == null || origin == null || host == null) {
      throw new NullPointerException("bridge arguments");
    }
    this.webView = webView;
    this.origin = origin;
    this.host = host;
  }

  /**
   * Returns true only when the message reached the port. A rejected argument or stale channel
   * returns false without a reset. Only a JSON or send failure resets the generation. An absent
   * reason is sent as JSON null.
   */
  public final boolean peerStatus(long callGeneration, String peerId, long peerGeneration, String status,
                     String reason) {
    if (!isCurrent(callGeneration) || !isValidPeerId(peerId)
        || !isValidGeneration(peerGeneration)
        || !("probing".equals(status) || "connected".equals(status)
            || "unavailable".equals(status) || "failed".equals(status))) {
      return false;
    }
    if (reason != null && !isPrintableAsciiWithin(reason, 96)) return false;
    try {
      JSONObject message = createEnvelope("native-direct-peer-status-v1");
      message.put("peerId", peerId);
      message.put("generation", peerGeneration);
      message.put("status", status);
      message.put("reason", reason == null ? JSONObject.NULL : reason);
      return postMessage(message.toString(), callGeneration);
    } catch (JSONException | RuntimeException exception) {
      resetGeneration(callGeneration);
      return false;
    }
  }

  /**
   * Same checks as peerStatus, but for the channel as a whole. It also accepts attested and gives
   * the caller no result.
   */
  public final void reportStatus(String status, long callGeneration, String reason) {
    if (!isCurrent(callGeneration)
        || !("attested".equals(status) || "probing".equals(status)
            || "connected".equals(status) || "unavailable".equals(status)
            || "failed".equals(status))) {
      return;
    }
    if (reason != null && !isPrintableAsciiWithin(reason, 96)) return;
    try {
      JSONObject message = createEnvelope("native-direct-status-v1");
      message.put("status", status);
      message.put("reason", reason == null ? JSONObject.NULL : reason);
      postMessage(message.toString(), callGeneration);
    } catch (JSONException | RuntimeException exception) {
      resetGeneration(callGeneration);
    }
  }

  /**
   * Both callers check isCurrent first, so the token written here is non-null.
   */
  public final JSONObject createEnvelope(String type) throws JSONException {
    JSONObject object = new JSONObject();
    object.put("v", 1);
    object.put("type", type);
    object.put("token", token);
    return object;
  }

  // True only while the given generation is the live, attested channel.
  public final boolean isCurrent(long callGeneration) {
    return callGeneration == generation && ready && port != null && token != null
        && host.isPageTrusted();
  }

  /**
   * 16384 chars matches the inbound signal cap. An oversize or null payload is treated like a send
   * failure and resets the channel.
   */
  public final boolean postMessage(String payload, long callGeneration) {
    if (payload == null || payload.length() > 16384) {
      resetGeneration(callGeneration);
      return false;
    }
    try {
      port.postMessage(new WebMessage(payload));
      return true;
    } catch (RuntimeException exception) {
      resetGeneration(callGeneration);
      return false;
    }
  }

  public final void cancelPendingRetry() {
    if (pendingRetry != null) {
      handler.removeCallbacks(pendingRetry);
      pendingRetry = null;
    }
  }

  public final void resetGeneration(long callGeneration) {
    // Only the caller's own generation may reset, so a late failure cannot tear down a newer
    // channel. With generation 5, a call for 4 returns at once, while a call for 5 closes the port
    // and moves to 6.
    if (callGeneration != generation) return;
    closePort();
    generation++;
    cancelPendingRetry();
    // Compared with the caller's generation, not the incremented one. The host's peers are retired
    // only when the failed channel is the one the host's epoch names.
    if (callGeneration == host.epoch) {
      host.retireAll();
    }
  }

  public final void closePort() {
    // Fields are cleared before close, so a throwing close still leaves the bridge disconnected.
    WebMessagePort oldPort = port;
    port = null;
    token = null;
    ready = false;
    if (oldPort != null) {
      try { oldPort.close(); } catch (RuntimeException ignored) {}
    }
  }

  public final void scheduleRetry(long callGeneration, int retryIndex) {
    // Past the last delay nothing more is scheduled, and a stale generation schedules nothing.
    if (retryIndex >= retryDelaysMs.length) return;
    if (callGeneration != generation) return;
    // The earlier retry is cancelled first so that at most one DirectHandshakeTask is queued.
    cancelPendingRetry();
    pendingRetry = new DirectHandshakeTask(this, callGeneration, retryIndex, 1);
    handler.postDelayed(pendingRetry, retryDelaysMs[retryIndex]);
  }

  /**
   * cursor is a one-element array so that every helper advances one shared position in place.
   */
  public static void skipWhitespace(String value, int[] cursor) {
    while (cursor[0] < value.length() && Character.isWhitespace(value.charAt(cursor[0]))) cursor[0]++;
  }

  /**
   * Reads a quoted string at cursor and leaves cursor just past the closing quote. Any backslash
   * or control character throws, so only escape-free strings pass.
   */
  public static String parseJsonString(String value, int[] cursor) {
    if (cursor[0] >= value.length() || value.charAt(cursor[0]++) != '"') throw new IllegalArgumentException();
    StringBuilder output = new StringBuilder();
    while (cursor[0] < value.length()) {
      char character = value.charAt(cursor[0]++);
      if (character == '"') return output.toString();
      if (character == '\\' || character < 0x20) throw new IllegalArgumentException();
      output.append(character);
    }
    throw new IllegalArgumentException();
  }

  // Strict structural scan: rejects escapes, duplicate keys and nesting deeper than 64.
  public static void skipJsonValue(String value, int[] cursor, int depth) {
    if (depth > 64) throw new IllegalArgumentException();
    skipWhitespace(value, cursor);
    if (cursor[0] >= value.length()) throw new IllegalArgumentException();
    char current = value.charAt(cursor[0]);
    if (current == '"') {
      parseJsonString(value, cursor);
      return;
    }
    if (current == '{') {
      cursor[0]++;
      // Each object level keeps its own name set, so a key repeated at the same level throws.
      HashSet<String> names = new HashSet<String>();
      skipWhitespace(value, cursor);
      if (cursor[0] < value.length() && value.charAt(cursor[0]) == '}') {
        cursor[0]++;
        return;
      }
      while (true) {
        skipWhitespace(value, cursor);
        if (!names.add(parseJsonString(value, cursor))) throw new IllegalArgumentException();
        skipWhitespace(value, cursor);
        if (cursor[0] >= value.length() || value.charAt(cursor[0]++) != ':') {
          throw new IllegalArgumentException();
        }
        skipJsonValue(value, cursor, depth + 1);
        skipWhitespace(value, cursor);
        if (cursor[0] >= value.length()) throw new IllegalArgumentException();
        char separator = value.charAt(cursor[0]++);
        if (separator == '}') return;
        if (separator != ',') throw new IllegalArgumentException();
      }
    }
    if (current == '[') {
      cursor[0]++;
      skipWhitespace(value, cursor);
      if (cursor[0] < value.length() && value.charAt(cursor[0]) == ']') {
        cursor[0]++;
        return;
      }
      while (true) {
        skipJsonValue(value, cursor, depth + 1);
        skipWhitespace(value, cursor);
        if (cursor[0] >= value.length()) throw new IllegalArgumentException();
        char separator = value.charAt(cursor[0]++);
        if (separator == ']') return;
        if (separator != ',') throw new IllegalArgumentException();
      }
    }
    // Scalars such as numbers, true, false and null are taken as any run of characters up to the
    // next comma or closing bracket, without checking their form. An empty run throws.
    int start = cursor[0];
    while (cursor[0] < value.length() && ",]}".indexOf(value.charAt(cursor[0])) < 0) cursor[0]++;
    if (start == cursor[0]) throw new IllegalArgumentException();
  }

  /**
   * True for anything other than exactly one well-formed value with optional surrounding
   * whitespace, and also on any scanner error. For example, {}x and {}{} both return true.
   */
  public static boolean hasTrailingData(String value) {
    int[] cursor = new int[]{0};
    try {
      skipJsonValue(value, cursor, 0);
      skipWhitespace(value, cursor);
      return cursor[0] != value.length();
    } catch (IllegalArgumentException exception) {
      return true;
    }
  }

  /**
   * Equal sizes plus every actual key being expected means the two key sets are identical,
   * provided expected holds no duplicates.
   */
  public static boolean hasExactKeys(JSONObject object, String... expected) {
    if (object.length() != expected.length) return false;
    HashSet<String> names = new HashSet<String>();
    for (String name : expected) names.add(name);
    Iterator<String> keys = object.keys();
    while (keys.hasNext()) if (!names.contains(keys.next())) return false;
    return true;
  }

  /**
   * Accepts only an integer-typed 1. A Float or Double 1.0 fails.
   */
  public static boolean hasVersionOne(JSONObject object) {
    Object value = object.opt("v");
    return value instanceof Number
        && !(value instanceof Float) && !(value instanceof Double)
        && ((Number) value).longValue() == 1L;
  }

  public static boolean isValidGeneration(long value) {
    // Range 1 to 4294967295, the unsigned 32-bit span. Both 0 and the Long.MIN_VALUE marker fail.
    return value >= 1L && value <= 4294967295L;
  }

  public static boolean isValidPeerId(String value) {
    return value != null && peerIdPattern.matcher(value).matches();
  }

  /**
   * Both sides must be valid endpoints, so type, address and transport are non-null in the equals
   * calls. mappingProtocol must be absent on both sides or equal.
   */
  public static boolean sameEndpoint(String leftJson, String rightJson) {
    if (leftJson == null || rightJson == null) return false;
    try {
      JSONObject left = new JSONObject(leftJson);
      JSONObject right = new JSONObject(rightJson);
      if (!isValidEndpoint(left) || !isValidEndpoint(right)) return false;
      if (!getStringOrNull(left, "type").equals(getStringOrNull(right, "type"))) return false;
      if (!getStringOrNull(left, "address").equals(getStringOrNull(right, "address"))) return false;
      if (optLongOrMin(left, "port") != optLongOrMin(right, "port")) return false;
      if (!getStringOrNull(left, "transport").equals(getStringOrNull(right, "transport"))) return false;
      if (getStringOrNull(left, "mappingProtocol") == null) {
        if (getStringOrNull(right, "mappingProtocol") != null) return false;
      } else {
        if (!getStringOrNull(left, "mappingProtocol").equals(getStringOrNull(right, "mappingProtocol"))) return false;
      }
      return true;
    } catch (JSONException | RuntimeException exception) {
      return false;
    }
  }

  public static String getStringOrNull(JSONObject object, String key) {
    Object value = object.opt(key);
    return value instanceof String ? (String) value : null;
  }

  /**
   * Long.MIN_VALUE marks a missing or non-integer value, and every range check that follows
   * rejects it.
   */
  public static long optLongOrMin(JSONObject object, String key) {
    Object value = object.opt(key);
    return value instanceof Number && !(value instanceof Float) && !(value instanceof Double)
        ? ((Number) value).longValue() : Long.MIN_VALUE;
  }

  public static boolean isValidEndpoint(JSONObject endpoint) {
    if (endpoint == null) return false;
    String type = getStringOrNull(endpoint, "type");
    String address = getStringOrNull(endpoint, "address");
    String transport = getStringOrNull(endpoint, "transport");
    long port = optLongOrMin(endpoint, "port");
    // The address must be 3 to 45 chars from the allowed set, the transport must be udp, and the
    // port must be 1 to 65535.
    if (type == null || address == null || address.length() < 3 || address.length() > 45
        || !addressPattern.matcher(address).matches() || !"udp".equals(transport)
        || port < 1L || port > 65535L) return false;
    // A dotted address must be exactly four groups of one to three digits. Anything without a dot
    // must contain a colon, so abc fails here.
    if (address.indexOf('.') >= 0 ? !address.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")
        : address.indexOf(':') < 0) return false;
    // Only canonical literals are accepted; no host name lookup can happen here.
    try {
      InetAddress parsed = InetAddress.getByName(address);
      String normalized = parsed.getHostAddress();
      if (address.indexOf('.') >= 0) {
        if (!normalized.equals(address)) return false;
      } else if (parsed.getAddress().length != 16) return false;
    } catch (Exception exception) {
      return false;
    }
    boolean ipv4 = address.indexOf('.') >= 0;
    // port-map needs one of three mapping protocols and a global address of either family. Other
    // types forbid mappingProtocol through their exact key set.
    if ("port-map".equals(type)) {
      String protocol = getStringOrNull(endpoint, "mappingProtocol");
      if (!hasExactKeys(endpoint, "type", "address", "port", "transport", "mappingProtocol")
          || !("upnp-igd".equals(protocol) || "nat-pmp".equals(protocol)
              || "pcp".equals(protocol))
          || (ipv4 ? !isGlobalIpv4Address(address) : !isGlobalIpv6Address(address))) {
        return false;
      }
    } else {
      if (!hasExactKeys(endpoint, "type", "address", "port", "transport")
          || !("host".equals(type) || "global-v6".equals(type) || "srflx".equals(type))) {
        return false;
      }
      if ("global-v6".equals(type) && (ipv4 || !isGlobalIpv6Address(address))) return false;
      if ("srflx".equals(type) && (!ipv4 || !isGlobalIpv4Address(address))) return false;
      if ("host".equals(type) && isLocalAddress(address)) return false;
    }
    return true;
  }

  public static boolean isGlobalIpv4Address(String address) {
    try {
      byte[] bytes = InetAddress.getByName(address).getAddress();
      int octet0 = bytes[0] & 0xff;
      int octet1 = bytes[1] & 0xff;
      int octet2 = bytes[2] & 0xff;
      return !(octet0 == 0 || octet0 == 10 || octet0 == 127
          || octet0 >= 224 || (octet0 == 100 && octet1 >= 64 && octet1 <= 127)
          || (octet0 == 169 && octet1 == 254)
          || (octet0 == 172 && octet1 >= 16 && octet1 <= 31)
          || (octet0 == 192 && octet1 == 168)
          || (octet0 == 192 && octet1 == 0 && octet2 == 0)
          || (octet0 == 192 && octet1 == 0 && octet2 == 2)
          || (octet0 == 192 && octet1 == 88 && octet2 == 99)
          || (octet0 == 198 && octet1 >= 18 && octet1 <= 19)
          || (octet0 == 198 && octet1 == 51 && octet2 == 100)
          || (octet0 == 203 && octet1 == 0 && octet2 == 113));
    } catch (Exception exception) {
      return false;
    }
  }

  public static boolean isGlobalIpv6Address(String address) {
    try {
      byte[] bytes = InetAddress.getByName(address).getAddress();
      if (bytes.length != 16) return false;
      int first = ((bytes[0] & 0xff) << 8) | (bytes[1] & 0xff);
      int second = ((bytes[2] & 0xff) << 8) | (bytes[3] & 0xff);
      // Global means inside 2000::/3, with the first group from 0x2000 to 0x3fff. The 2001:db8
      // documentation prefix is excluded.
      return first >= 0x2000 && first <= 0x3fff
          && !(first == 0x2001 && second == 0x0db8)
          && !isLocalAddress(address);
    } catch (Exception exception) {
      return false;
    }
  }

  public static boolean isLocalAddress(String address) {
    try {
      InetAddress endpoint = InetAddress.getByName(address);
      return endpoint.isAnyLocalAddress() || endpoint.isLoopbackAddress()
          || endpoint.isMulticastAddress();
    } catch (Exception exception) {
      // Unparseable input counts as local, so host endpoints and IPv6 checks reject it.
      return true;
    }
  }

  /**
   * Validates the signal as org.json reserialises it, against the current clock. Any failure
   * returns null.
   */
  public static RemoteSignal parsePeerSignal(JSONObject object) {
    if (hasExactKeys(object, "v", "type", "token", "peerId", "generation", "signal")) {
      String peerId = getStringOrNull(object, "peerId");
      long peerGeneration = optLongOrMin(object, "generation");
      JSONObject signal = object.optJSONObject("signal");
      if (isValidPeerId(peerId) && isValidGeneration(peerGeneration) && signal != null
          && isValidSignal(signal.toString(), System.currentTimeMillis())) {
        return new RemoteSignal(peerId, peerGeneration, signal.toString());
      }
    }
    return null;
  }

  /**
   * Expiry must be after now and at most 120000 ms ahead. The descriptor and retire shapes differ
   * only by the endpoints key.
   */
  public static boolean isValidSignal(String value, long now) {
    if (value == null || value.length() > 16384) return false;
    if (hasTrailingData(value)) return false;
    try {
      JSONObject object = new JSONObject(value);
      boolean descriptor = hasExactKeys(object, "v", "type", "state", "from", "to", "fromIncarnationId",
          "toIncarnationId", "attemptToken", "generation", "expiresAt", "eventId",
          "capability", "endpoints");
      boolean retire = hasExactKeys(object, "v", "type", "state", "from", "to", "fromIncarnationId",
          "toIncarnationId", "attemptToken", "generation", "expiresAt", "eventId", "capability");
      if (!(descriptor || retire) || !hasVersionOne(object)
          || !"native-direct-signal".equals(getStringOrNull(object, "type"))
          || !isValidPeerId(getStringOrNull(object, "from"))
          || !isValidPeerId(getStringOrNull(object, "to"))
          || getStringOrNull(object, "from").equals(getStringOrNull(object, "to"))
          || !isValidPeerId(getStringOrNull(object, "fromIncarnationId"))
          || !isValidPeerId(getStringOrNull(object, "toIncarnationId"))) return false;
      String attemptToken = getStringOrNull(object, "attemptToken");
      if (attemptToken == null || !tokenPattern.matcher(attemptToken).matches()
          || attemptToken.getBytes(StandardCharsets.UTF_8).length > 64) return false;
      long signalGeneration = optLongOrMin(object, "generation");
      if (!isValidGeneration(signalGeneration)) return false;
      long expiresAt = optLongOrMin(object, "expiresAt");
      if (expiresAt <= now || expiresAt > now + 120000L
          || !isValidPeerId(getStringOrNull(object, "eventId"))
          || !capabilityPattern.matcher(getStringOrNull(object, "capability") == null
              ? "" : getStringOrNull(object, "capability")).matches()) return false;
      String state = getStringOrNull(object, "state");
      // A retire is valid only without endpoints. A descriptor or probe-selected signal needs
      // them.
      if ("retire".equals(state)) return retire;
      if (!descriptor || (!"descriptor".equals(state) && !"probe-selected".equals(state))) return false;
      JSONArray endpoints = object.optJSONArray("endpoints");
      int count = endpoints == null ? 0 : endpoints.length();
      // Allows 1 to 16 endpoints, but probe-selected needs exactly two, so three return false.
      if (count < 1 || count > 16 || ("probe-selected".equals(state) && count != 2)) return false;
      for (int index = 0; index < count; index++) {
        JSONObject endpoint = endpoints.optJSONObject(index);
        if (!isValidEndpoint(endpoint)) return false;
      }
      return true;
    } catch (JSONException | RuntimeException exception) {
      return false;
    }
  }

  public static boolean isPrintableAsciiWithin(String value, int limit) {
    // Rejects null and empty as well, so callers check an optional reason for null before calling.
    if (value == null || value.isEmpty() || value.length() > limit) return false;
    for (int index = 0; index < value.length(); index++) {
      char character = value.charAt(index);
      if (character < 0x20 || character > 0x7e) return false;
    }
    return true;
  }

  /**
   * Applies the same field rules as isValidSignal, but with 1 to 4 distinct stun: URLs in place of
   * endpoints. Any failure returns null. The URL checks bar path, query, fragment, userinfo,
   * backslash and space characters, but do not parse the host or port.
   */
  public static EngineConfig parseDescriptor(JSONObject object) {
    if (!hasExactKeys(object, "v", "type", "token", "state", "from", "to", "fromIncarnationId",
        "toIncarnationId", "attemptToken", "generation", "expiresAt", "eventId",
        "capability", "stunUrls")
        || !"descriptor".equals(getStringOrNull(object, "state"))) return null;
    long now = System.currentTimeMillis();
    String from = getStringOrNull(object, "from");
    String to = getStringOrNull(object, "to");
    String fromIncarnation = getStringOrNull(object, "fromIncarnationId");
    String toIncarnation = getStringOrNull(object, "toIncarnationId");
    String attemptToken = getStringOrNull(object, "attemptToken");
    String eventId = getStringOrNull(object, "eventId");
    String capability = getStringOrNull(object, "capability");
    long generation = optLongOrMin(object, "generation");
    long expiresAt = optLongOrMin(object, "expiresAt");
    if (!isValidPeerId(from) || !isValidPeerId(to) || from.equals(to)
        || !isValidPeerId(fromIncarnation) || !isValidPeerId(toIncarnation)
        || attemptToken == null || !tokenPattern.matcher(attemptToken).matches()
        || attemptToken.getBytes(StandardCharsets.UTF_8).length > 64
        || !isValidGeneration(generation)) return null;
    if (expiresAt <= now || expiresAt > now + 120000L) return null;
    if (!isValidPeerId(eventId) || !capabilityPattern.matcher(capability == null ? "" : capability).matches()) return null;
    JSONArray urls = object.optJSONArray("stunUrls");
    if (urls == null || urls.length() < 1 || urls.length() > 4) return null;
    String[] parsed = new String[urls.length()];
    HashSet<String> unique = new HashSet<String>();
    for (int index = 0; index < urls.length(); index++) {
      String url = urls.optString(index, null);
      if (url == null || url.length() < 6 || url.length() > 256 || !url.startsWith("stun:")
          || url.indexOf('/') >= 0 || url.indexOf('?') >= 0 || url.indexOf('#') >= 0
          || url.indexOf('@') >= 0 || url.indexOf('\\') >= 0 || url.indexOf(' ') >= 0
          || !unique.add(url)) return null;
      parsed[index] = url;
    }
    return new EngineConfig(from, to, fromIncarnation, toIncarnation, attemptToken, generation, expiresAt, eventId, capability, parsed);
  }

  public static boolean isValidLoopbackSession(String host, int port, String username,
                                                String password, long expiresAt, long now) {
    // The host must be a literal loopback string. Username and password must be 1 to 256 printable
    // chars, and expiry must fall within 600000 ms after now.
    return ("127.0.0.1".equals(host) || "::1".equals(host)) && port >= 1 && port <= 65535
        && isPrintableAsciiWithin(username, 256) && isPrintableAsciiWithin(password, 256)
        && expiresAt > now && expiresAt <= now + 600000L;
  }

  public static boolean isValidEndpointJson(String value) {
    // The strict scan runs first, so escapes, duplicate keys or extra text fail before org.json
    // parses anything.
    if (value == null || hasTrailingData(value)) return false;
    try { return isValidEndpoint(new JSONObject(value)); }
    catch (JSONException | RuntimeException exception) { return false; }
  }
}
