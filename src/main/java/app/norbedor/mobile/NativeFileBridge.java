/*
 * Carries file saves from a WebView page into Android document storage over a private message
 * channel. start() creates a WebMessage channel, posts one end and a random token to the
 * configured origin, and retries on a fixed backoff until the page sends back a matching
 * acknowledgement. After that, a save request creates the single pending save and asks the host to
 * open a create-document picker. onDocumentResult opens the chosen URI for writing, base64 chunks
 * are appended in index order, and save-end closes the stream once the byte count matches. All
 * handlers run on the main looper and check lifecycleGeneration; cancel() bumps it, which voids
 * queued work, the port and any pending save. Status replies return over the same port, tagged
 * with the token.
 */
package app.norbedor.mobile;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** One-port, one-active-save native bridge. All JavaScript messages are untrusted; only messages from
 *  the current native port, in the current generation and origin, with the current token and a fresh
 *  transfer id are acted on. */
final class NativeFileBridge {
  /**
   * Describes one save: the id from the page, the name and mime after
   * FileTransferPolicy.safeDisplayName and safeMime, and size as the exact byte count that
   * save-end must match.
   */
  static final class SaveRequest {
    final String id;
    final String name;
    final String mime;
    final long size;

    SaveRequest(String id, String name, String mime, long size) {
      this.id = id;
      this.name = name;
      this.mime = mime;
      this.size = size;
    }
  }

  /**
   * isCurrentOrigin is checked at start, on every handshake attempt, every message and every
   * document result; a RuntimeException from launchCreateDocument fails the save.
   */
  interface Host {
    boolean isCurrentOrigin();
    void launchCreateDocument(SaveRequest request);
  }

  private static final String TAG = "NorbedorFileBridge";
  /**
   * Cap on remembered finished ids; a reused id is refused only while it is still among the last
   * 64.
   */
  private static final int MAX_COMPLETED_IDS = 64;
  /**
   * Five minutes (300000 ms) from accepting a save request to its end before the timeout fails it.
   */
  private static final long SAVE_TIMEOUT_MS = 5L * 60L * 1000L;
  /**
   * Attempt 0 runs at once, then each attempt n arms attempt n+1 after entry n: 50, 200, 500,
   * 1000, 2000, 5000 ms. That posts at most seven handshakes, the last about 8.75 s after the
   * first; attempt 6 arms nothing.
   */
  private static final long[] HANDSHAKE_RETRY_DELAYS_MS = {50, 200, 500, 1000, 2000, 5000};
  /**
   * Matches a double-quoted string, backslash escapes allowed, followed by optional whitespace and
   * a colon; group 1 is the raw key text.
   */
  private static final Pattern JSON_KEY = Pattern.compile("\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"\\s*:");

  /**
   * The one save in flight. generation ties it to the lifecycle that created it, output stays null
   * until onDocumentResult opens the stream, and nextIndex is what the next chunk index is checked
   * against.
   */
  private static final class PendingSave {
    final SaveRequest request;
    final long generation;
    Uri uri;
    OutputStream output;
    long received;
    long nextIndex;
    /**
     * Set only once this bridge has opened the stream; closeAndDelete deletes the URI only when
     * this is set.
     */
    boolean writeOwned;

    PendingSave(SaveRequest request, long generation) {
      this.request = request;
      this.generation = generation;
    }

    PendingSave withUri(Uri value) {
      this.uri = value;
      return this;
    }
  }

  private final Activity activity;
  private final ContentResolver resolver;
  private final WebView webView;
  private final String origin;
  private final Host host;
  private final Handler mainHandler = new Handler(Looper.getMainLooper());
  private final SecureRandom random = new SecureRandom();
  /**
   * Insertion order makes the first element the oldest finished id when trimming.
   */
  private final LinkedHashSet<String> completedIds = new LinkedHashSet<>();

  private WebMessagePort nativePort;
  private String token;
  private boolean handshakeComplete;
  private PendingSave pending;
  /**
   * Bumped by cancel(); every posted runnable and port callback captures the value it was created
   * with and does nothing once it no longer matches.
   */
  private long lifecycleGeneration;
  private Runnable handshakeRetry;
  private Runnable pendingTimeout;
  private int starts;
  private int handshakeSends;
  private int handshakeReceives;
  private int saveRequests;
  private int saveRejects;
  private int documentLaunches;
  private int documentResults;
  private int resultMessages;
  private int rejectedMessages;

  NativeFileBridge(Activity activity, WebView webView, String origin, Host host) {
    this.activity = activity;
    this.resolver = activity.getContentResolver();
    this.webView = webView;
    this.origin = origin;
    this.host = host;
  }

  /**
   * cancel() runs first, so the earlier port, retry and save are torn down and the generation
   * moves on before the new one is captured.
   */
  void start() {
    cancel();
    long generation = lifecycleGeneration;
    if (!host.isCurrentOrigin()) {
      debug("event=start-rejected count=" + ++rejectedMessages);
      return;
    }
    scheduleHandshakeAttempt(generation, 0, 0L);
  }

  private void scheduleHandshakeAttempt(long generation, int attempt, long delayMs) {
    if (generation != lifecycleGeneration) return;
    Runnable work = () -> startHandshakeAttempt(generation, attempt);
    if (delayMs <= 0L) mainHandler.post(work);
    else mainHandler.postDelayed(work, delayMs);
  }

  private void startHandshakeAttempt(long generation, int attempt) {
    // Returning once handshakeComplete is set stops stray retries after an acknowledgement.
    if (generation != lifecycleGeneration || handshakeComplete || !host.isCurrentOrigin()) return;
    // Each attempt gets a fresh channel and token, so later messages on the old port fail the
    // sourcePort check in handleMessage.
    closePortOnly();
    starts++;
    debug("event=start count=" + starts + " attempt=" + attempt);
    WebMessagePort[] channel;
    try {
      channel = webView.createWebMessageChannel();
    } catch (RuntimeException e) {
      debug("event=channel-create-failed count=" + ++rejectedMessages);
      scheduleNextHandshakeAttempt(generation, attempt);
      return;
    }
    nativePort = channel[0];
    token = randomToken();
    handshakeComplete = false;
    nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
      @Override
      public void onMessage(WebMessagePort port, WebMessage message) {
        // Moves onto the main looper with this attempt's generation; state is touched from one
        // thread, and late callbacks from a cancelled lifecycle are dropped.
        mainHandler.post(() -> handleMessage(generation, port, message));
      }
    });
    JSONObject payload = new JSONObject();
    try {
      payload.put("v", 1);
      payload.put("type", "port-handshake-v1");
      payload.put("token", token);
    } catch (JSONException impossible) {
      throw new AssertionError(impossible);
    }
    try {
      // channel[1] goes to the page, restricted to the configured origin; channel[0] stays here as
      // nativePort.
      webView.postWebMessage(new WebMessage(payload.toString(), new WebMessagePort[]{channel[1]}),
          Uri.parse(origin));
      handshakeSends++;
      debug("event=handshake-sent count=" + handshakeSends);
    } catch (RuntimeException e) {
      debug("event=handshake-send-failed count=" + ++rejectedMessages);
      closePortOnly();
      scheduleNextHandshakeAttempt(generation, attempt);
      return;
    }
    // A retry is armed even after a successful send; a valid acknowledgement cancels it.
    scheduleNextHandshakeAttempt(generation, attempt);
  }

  private void scheduleNextHandshakeAttempt(long generation, int attempt) {
    if (attempt >= HANDSHAKE_RETRY_DELAYS_MS.length || generation != lifecycleGeneration) return;
    cancelHandshakeRetry();
    handshakeRetry = () -> {
      handshakeRetry = null;
      if (!handshakeComplete && generation == lifecycleGeneration) {
        scheduleHandshakeAttempt(generation, attempt + 1, 0L);
      }
    };
    mainHandler.postDelayed(handshakeRetry, HANDSHAKE_RETRY_DELAYS_MS[attempt]);
  }

  private void closePortOnly() {
    WebMessagePort port = nativePort;
    nativePort = null;
    token = null;
    handshakeComplete = false;
    if (port != null) {
      try { port.close(); } catch (RuntimeException ignored) {}
    }
  }

  /**
   * Ends the current lifecycle. It closes an unfinished save (deleting the document if this bridge
   * wrote to it), records its id so it cannot restart, and closes the port; no result is sent.
   */
  void cancel() {
    ++lifecycleGeneration;
    cancelHandshakeRetry();
    PendingSave current = pending;
    pending = null;
    cancelPendingTimeout();
    if (current != null) {
      closeAndDelete(current);
      addCompleted(current.request.id);
    }
    handshakeComplete = false;
    token = null;
    closePortOnly();
  }

  private void cancelHandshakeRetry() {
    if (handshakeRetry != null) {
      mainHandler.removeCallbacks(handshakeRetry);
      handshakeRetry = null;
    }
  }

  void onDocumentResult(int resultCode, Intent data) {
    documentResults++;
    debug("event=document-result result=" + resultCode + " count=" + documentResults);
    PendingSave current = pending;
    // Ignored when no save is waiting, the save belongs to an older lifecycle, or a stream is
    // already open, so a repeated result cannot reopen it.
    if (current == null || current.generation != lifecycleGeneration || current.output != null) return;
    if (!host.isCurrentOrigin()) {
      pending = null;
      cancelPendingTimeout();
      addCompleted(current.request.id);
      sendResult(current.request.id, "rejected");
      return;
    }
    if (resultCode != Activity.RESULT_OK || data == null) {
      pending = null;
      cancelPendingTimeout();
      addCompleted(current.request.id);
      sendResult(current.request.id, "cancelled");
      return;
    }
    Uri uri = data.getData();
    // Both the returned intent and the URI must pass FileTransferPolicy before anything is opened.
    if (!FileTransferPolicy.isCreateDocumentResult(data) || !FileTransferPolicy.isReadableContentUri(uri)) {
      pending = null;
      cancelPendingTimeout();
      addCompleted(current.request.id);
      sendResult(current.request.id, "rejected");
      return;
    }
    try {
      // "accepted" is sent only after the stream exists; until then handleSaveChunk ignores
      // chunks.
      OutputStream output = resolver.openOutputStream(uri, "w");
      if (output == null) throw new IOException("SAF returned no output stream");
      current.uri = uri;
      current.output = output;
      current.writeOwned = true;
      sendResult(current.request.id, "accepted");
    } catch (Exception e) {
      closeAndDelete(current.withUri(uri));
      pending = null;
      cancelPendingTimeout();
      addCompleted(current.request.id);
      sendResult(current.request.id, "failed");
    }
  }

  private void handleMessage(long messageGeneration, WebMessagePort sourcePort, WebMessage message) {
    // First gate: a stale generation, any port other than the live nativePort, or a changed origin
    // is counted and dropped.
    if (!FileTransferPolicy.isCurrentGeneration(messageGeneration, lifecycleGeneration)
        || sourcePort == null || sourcePort != nativePort || !host.isCurrentOrigin()) {
      rejectedMessages++;
      debug("event=message-rejected count=" + rejectedMessages);
      return;
    }
    // Second gate on the payload: it must pass isValidBridgeMessage, repeat no key and carry no
    // transferred ports.
    if (nativePort == null || token == null || message == null || message.getData() == null
        || !FileTransferPolicy.isValidBridgeMessage(message.getData())
        || hasDuplicateKeys(message.getData())
        || message.getPorts() != null && message.getPorts().length != 0) {
      rejectedMessages++;
      debug("event=message-rejected count=" + rejectedMessages);
      return;
    }
    final JSONObject object;
    try {
      object = new JSONObject(message.getData());
    } catch (JSONException e) {
      return;
    }
    String type = string(object, "type");
    // An acknowledgement needs exactly v, type and token, with v equal to 1, and must pass
    // isFreshPortAck against the token sent on this port.
    if (FileTransferPolicy.isCurrentPortAckType(type)) {
      if (!exactKeys(object, "v", "type", "token") || !isVersion(object) || !FileTransferPolicy.isFreshPortAck(
          type, string(object, "token"), token, handshakeComplete)) {
        debug("event=handshake-rejected count=" + ++rejectedMessages);
        return;
      }
      handshakeComplete = true;
      handshakeReceives++;
      cancelHandshakeRetry();
      debug("event=handshake-received count=" + handshakeReceives);
      return;
    }
    // Every other message needs a finished handshake and the same token; unknown types fall
    // through silently.
    if (!handshakeComplete || !token.equals(string(object, "token"))) return;
    if ("save-request-v1".equals(type)) handleSaveRequest(object);
    else if ("save-chunk-v1".equals(type)) handleSaveChunk(object);
    else if ("save-end-v1".equals(type)) handleSaveEnd(object);
    else if ("save-cancel-v1".equals(type)) handleSaveCancel(object);
  }

  private void handleSaveRequest(JSONObject object) {
    saveRequests++;
    if (!exactKeys(object, "v", "type", "token", "id", "name", "mime", "size") || !isVersion(object)) {
      saveRejects++;
      debug("event=save-rejected count=" + saveRejects);
      return;
    }
    String id = string(object, "id");
    String rawName = string(object, "name");
    String rawMime = string(object, "mime");
    long size = longValue(object, "size");
    // Only one save runs at a time: a request while one is pending, or one reusing a recently
    // completed id, is rejected. Names and mimes over 128 characters are refused before
    // sanitizing.
    if (!FileTransferPolicy.isSafeTransferId(id) || rawName == null || rawName.length() > 128
        || rawMime == null || rawMime.length() > 128 || !FileTransferPolicy.isBoundedSize(size)
        || pending != null || completedIds.contains(id)) {
      saveRejects++;
      debug("event=save-rejected count=" + saveRejects);
      // sendResult drops ids that fail isSafeTransferId, so a malformed id gets no reply.
      sendResult(id, "rejected");
      return;
    }
    SaveRequest request = new SaveRequest(id, FileTransferPolicy.safeDisplayName(rawName),
        FileTransferPolicy.safeMime(rawMime), size);
    pending = new PendingSave(request, lifecycleGeneration);
    // The timer starts before the picker opens, so a picker left open for five minutes fails the
    // save.
    schedulePendingTimeout(id);
    try {
      host.launchCreateDocument(request);
      documentLaunches++;
      debug("event=create-document count=" + documentLaunches);
    } catch (RuntimeException e) {
      pending = null;
      cancelPendingTimeout();
      addCompleted(id);
      sendResult(id, "failed");
    }
  }

  private void handleSaveChunk(JSONObject object) {
    if (!exactKeys(object, "v", "type", "token", "id", "index", "data") || !isVersion(object)
        || pending == null || pending.generation != lifecycleGeneration || pending.output == null) return;
    String id = string(object, "id");
    String encoded = string(object, "data");
    long index = longValue(object, "index");
    // failPending ignores ids other than the pending one, so a chunk naming another id leaves the
    // current save running.
    if (!pending.request.id.equals(id) || !FileTransferPolicy.isAllowedChunkIndex(index, pending.nextIndex)
        || !FileTransferPolicy.isValidBase64Chunk(encoded)) {
      failPending(id);
      return;
    }
    byte[] decoded;
    try {
      decoded = Base64.getDecoder().decode(encoded);
    } catch (IllegalArgumentException e) {
      failPending(id);
      return;
    }
    // With size 10 and 8 bytes received, a 3-byte chunk gives 11 > 10 and fails the save.
    if (!FileTransferPolicy.isAllowedChunkLength(decoded.length) || pending.received + decoded.length > pending.request.size) {
      wipe(decoded);
      failPending(id);
      return;
    }
    try {
      pending.output.write(decoded);
      pending.received += decoded.length;
      ++pending.nextIndex;
    } catch (IOException e) {
      failPending(id);
    } finally {
      // The decoded bytes are zeroed whether the write succeeds or throws.
      wipe(decoded);
    }
  }

  private void handleSaveEnd(JSONObject object) {
    if (!exactKeys(object, "v", "type", "token", "id") || !isVersion(object)
        || pending == null || pending.generation != lifecycleGeneration || pending.output == null) return;
    String id = string(object, "id");
    // received must equal the declared size exactly; ending early fails the save.
    if (!pending.request.id.equals(id) || pending.received != pending.request.size) {
      failPending(id);
      return;
    }
    PendingSave current = pending;
    // pending is cleared before closing, so the timeout and later messages cannot act on this save
    // again.
    pending = null;
    cancelPendingTimeout();
    try {
      current.output.flush();
      current.output.close();
      addCompleted(id);
      // "complete" is sent only after both flush and close succeed.
      sendResult(id, "complete");
    } catch (IOException e) {
      closeAndDelete(current);
      addCompleted(id);
      sendResult(id, "failed");
    }
  }

  private void handleSaveCancel(JSONObject object) {
    if (!exactKeys(object, "v", "type", "token", "id") || !isVersion(object)
        || pending == null || pending.generation != lifecycleGeneration) return;
    String id = string(object, "id");
    if (!pending.request.id.equals(id)) return;
    PendingSave current = pending;
    pending = null;
    cancelPendingTimeout();
    closeAndDelete(current);
    addCompleted(id);
    sendResult(id, "cancelled");
  }

  private void failPending(String id) {
    PendingSave current = pending;
    // Late or stray failures for other ids leave the current transfer alone.
    if (current == null || !current.request.id.equals(id)) return;
    pending = null;
    cancelPendingTimeout();
    closeAndDelete(current);
    addCompleted(id);
    sendResult(id, "failed");
  }

  private void sendResult(String id, String status) {
    // Nothing is sent once cancel or a new attempt has closed the port.
    if (nativePort == null || token == null || id == null || !FileTransferPolicy.isSafeTransferId(id)) return;
    JSONObject object = new JSONObject();
    try {
      object.put("v", 1);
      object.put("type", "save-result-v1");
      object.put("token", token);
      object.put("id", id);
      object.put("status", status);
      nativePort.postMessage(new WebMessage(object.toString()));
      resultMessages++;
      debug("event=result status=" + status + " count=" + resultMessages);
    } catch (JSONException | RuntimeException ignored) {
    }
  }

  private void closeAndDelete(PendingSave save) {
    if (save == null) return;
    if (save.output != null) {
      try { save.output.close(); } catch (IOException ignored) {}
      save.output = null;
    }
    // Deletion needs writeOwned, a URI, and the same readable-content check used when the URI was
    // accepted.
    if (save.writeOwned && save.uri != null && FileTransferPolicy.isReadableContentUri(save.uri)) {
      try { resolver.delete(save.uri, null, null); } catch (RuntimeException ignored) {}
    }
  }

  private void addCompleted(String id) {
    if (id == null) return;
    // Remove-then-add moves a repeated id to the newest end; at 65 entries the loop drops the
    // oldest.
    completedIds.remove(id);
    completedIds.add(id);
    while (completedIds.size() > MAX_COMPLETED_IDS) {
      Iterator<String> iterator = completedIds.iterator();
      iterator.next();
      iterator.remove();
    }
  }

  private void schedulePendingTimeout(String id) {
    cancelPendingTimeout();
    pendingTimeout = () -> {
      // The id check keeps a timer from an earlier save from failing a newer one.
      if (pending != null && pending.request.id.equals(id)) failPending(id);
    };
    mainHandler.postDelayed(pendingTimeout, SAVE_TIMEOUT_MS);
  }

  private void cancelPendingTimeout() {
    if (pendingTimeout != null) {
      mainHandler.removeCallbacks(pendingTimeout);
      pendingTimeout = null;
    }
  }

  private static String string(JSONObject object, String key) {
    Object value = object.opt(key);
    return value instanceof String ? (String) value : null;
  }

  /**
   * Returns -1 for a missing value, a Float or Double, or any number whose double value differs
   * from its long value, such as 1.5.
   */
  private static long longValue(JSONObject object, String key) {
    Object value = object.opt(key);
    if (!(value instanceof Number) || value instanceof Float || value instanceof Double) return -1L;
    long result = ((Number) value).longValue();
    return ((Number) value).doubleValue() == result ? result : -1L;
  }

  /**
   * Accepts only an integral 1; 1.0 parsed as a Double is refused.
   */
  private static boolean isVersion(JSONObject object) {
    Object value = object.opt("v");
    return value instanceof Number && !(value instanceof Float) && !(value instanceof Double)
        && ((Number) value).longValue() == 1L;
  }

  private static boolean exactKeys(JSONObject object, String... expected) {
    // Equal counts plus every present key being expected means the key set is exactly the expected
    // set.
    if (object.length() != expected.length) return false;
    java.util.Set<String> keys = new java.util.HashSet<>();
    for (String key : expected) keys.add(key);
    Iterator<String> iterator = object.keys();
    while (iterator.hasNext()) if (!keys.contains(iterator.next())) return false;
    return true;
  }

  /**
   * Runs on the raw text because a parsed object holds each key once, so exactKeys cannot see a
   * repeat; the first repeat returns true.
   */
  private static boolean hasDuplicateKeys(String raw) {
    Matcher matcher = JSON_KEY.matcher(raw);
    java.util.Set<String> keys = new java.util.HashSet<>();
    while (matcher.find()) if (!keys.add(matcher.group(1))) return true;
    return false;
  }

  /**
   * 32 random bytes, each printed as two lowercase hex digits, give a 64-character token; & 0xff
   * turns byte -1 into 255, printed "ff".
   */
  private static String randomToken() {
    byte[] bytes = new byte[32];
    new SecureRandom().nextBytes(bytes);
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    wipe(bytes);
    return value.toString();
  }

  private static void wipe(byte[] bytes) { if (bytes != null) Arrays.fill(bytes, (byte) 0); }
  private static void debug(String message) { if (BuildConfig.DEBUG) Log.i(TAG, message); }
}
