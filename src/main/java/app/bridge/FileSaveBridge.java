/*
 * Manages one Storage Access Framework save at a time for the page: a pending SaveSession waits
 * for the create-document result, which onSaveResult turns into an open output stream or a final
 * status posted back over the message port. A generation counter, bumped by resetSession, lets
 * stale sessions and queued retries see that they belong to an older connection. Each final path
 * clears pendingSave, cancels the timeout and records the id in recentIds, and closeSession
 * releases the stream and deletes only a document the bridge marked as its own.
 */
package app.bridge;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import app.norbedor.mobile.LauncherActivity;
import app.norbedor.mobile.FileTransferPolicy;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/** Tracks one SAF save at a time and reports its status to the page over the message port. */
public final class FileSaveBridge {
    public final WebView webView;
    public final String origin;
    public final HostListener listener;
    public final ContentResolver resolver;
    /**
     * Runs the save timeouts and handshake retries on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Ids of finished saves in insertion order, oldest first; rememberId caps the set at 64.
     */
    public final LinkedHashSet<String> recentIds = new LinkedHashSet<>();

    public WebMessagePort port;
    public String token;
    public boolean active;
    /**
     * Incremented by resetSession; a session or retry stamped with an older value is ignored.
     */
    public long generation;
    public SaveSession pendingSave;
    public MessageTask timeoutTask;
    public HandshakeTask retryTask;
    /**
     * Indexed by attempt number: attempt 0 waits 50 ms, attempt 5 waits 5000 ms, and attempt 6 is
     * never scheduled.
     */
    public static final long[] RETRY_DELAYS_MS = new long[] {50, 200, 500, 1000, 2000, 5000};
    /**
     * Matches a double-quoted JSON string followed by optional whitespace and a colon; group 1 is
     * the key's raw text with any escapes left in place.
     */
    public static final Pattern KEY_PATTERN = Pattern.compile(
            "\\\"((?:\\\\.|[^\\\"\\\\])*)\\\"\\s*:"
    );

    public FileSaveBridge(LauncherActivity activity, WebView webView, String origin,
                          HostListener listener) {
        // Only the activity's content resolver is kept, not the activity itself.
        this.resolver = activity.getContentResolver();
        this.webView = webView;
        this.origin = origin;
        this.listener = listener;
    }

    /** True if the object has exactly the given keys and no others. */
    public static boolean hasExactKeys(JSONObject object, String... keys) {
        // Comparing counts first means that, with distinct key arguments, every actual key being
        // expected proves the two sets equal; for example, keys v and type checked against v, type
        // and token fail on size alone.
        if (object.length() == keys.length) {
            HashSet<String> expected = new HashSet<>();
            for (String key : keys) {
                expected.add(key);
            }
            Iterator<String> actual = object.keys();
            while (actual.hasNext()) {
                if (!expected.contains(actual.next())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /** True if "v" is the integer 1. */
    public static boolean isVersionOne(JSONObject object) {
        // Float and Double are excluded, so a parsed 1.0 does not count, while an Integer or Long
        // 1 does.
        Object value = object.opt("v");
        return value instanceof Number && !(value instanceof Float) && !(value instanceof Double)
                && ((Number) value).longValue() == 1L;
    }

    /** Returns the integral value of the key, or -1 if it is missing or not a whole number. */
    public static long integerValue(JSONObject object, String key) {
        Object value = object.opt(key);
        // Example: a BigDecimal of 2.5 has longValue 2 but doubleValue 2.5, so it falls through to
        // -1; an Integer 7 returns 7.
        if (value instanceof Number && !(value instanceof Float) && !(value instanceof Double)) {
            Number number = (Number) value;
            long longValue = number.longValue();
            if (number.doubleValue() == longValue) {
                return longValue;
            }
        }
        return -1L;
    }

    /**
     * Returns the value only when it is already a String; numbers and other types give null rather
     * than being converted.
     */
    public static String stringValue(JSONObject object, String key) {
        Object value = object.opt(key);
        if (value instanceof String) {
            return (String) value;
        }
        return null;
    }

    public final void rememberId(String id) {
        if (id == null) return;
        // Removing first moves a repeated id to the newest end instead of leaving it at its old
        // position.
        recentIds.remove(id);
        recentIds.add(id);
        // Evicts from the oldest end; adding a 65th distinct id drops the first one.
        while (recentIds.size() > 64) {
            Iterator<String> oldest = recentIds.iterator();
            oldest.next();
            oldest.remove();
        }
    }

    public final void resetSession() {
        // Bumped before anything else, so a retry or save result already queued sees a changed
        // generation and stops.
        generation++;
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        // pendingSave is cleared before the session is closed, so the half-closed session is no
        // longer treated as pending.
        SaveSession session = pendingSave;
        pendingSave = null;
        cancelTimeout();
        if (session != null) {
            // Deletes the partly written document if this bridge created it, then marks the id as
            // finished.
            closeSession(session);
            rememberId(session.request.id);
        }
        active = false;
        token = null;
        closePort();
    }

    public final void cancelTimeout() {
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
    }

    public final void closeSession(SaveSession session) {
        if (session == null) return;
        // Close errors are swallowed, and the stream is dropped either way, so a second close is
        // skipped.
        if (session.stream != null) {
            try { session.stream.close(); } catch (IOException ignored) {}
            session.stream = null;
        }
        // Only delete a document this bridge created itself.
        if (session.ownsDocument && session.uri != null && FileTransferPolicy.isReadableContentUri(session.uri)) {
            try { resolver.delete(session.uri, null, null); }
            catch (RuntimeException ignored) {}
        }
    }

    public final void closePort() {
        WebMessagePort closingPort = port;
        port = null;
        token = null;
        active = false;
        if (closingPort != null) {
            try { closingPort.close(); } catch (RuntimeException ignored) {}
        }
    }

    /**
     * Does nothing unless the pending save carries this exact id, so a late timeout for an earlier
     * save cannot fail a newer one.
     */
    public final void failPending(String id) {
        SaveSession session = pendingSave;
        if (session != null && session.request.id.equals(id)) {
            pendingSave = null;
            cancelTimeout();
            closeSession(session);
            rememberId(id);
            postStatus(id, "failed");
        }
    }

    public final void onSaveResult(int resultCode, Intent data) {
        SaveSession session = pendingSave;
        // Ignores a result when no save is pending, when the session is from an older generation,
        // or when the session already holds a stream from an earlier accepted result.
        if (session == null || session.generation != generation || session.stream != null) return;
        String currentId = session.request.id;
        // The page must still be on the allowed origin before any document is opened; otherwise
        // the save is rejected without touching the URI.
        if (!listener.isOriginAllowed()) {
            pendingSave = null;
            cancelTimeout();
            rememberId(currentId);
            postStatus(currentId, "rejected");
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Require one concrete SAF document; results with ClipData, a selector or extras are rejected.
            Uri uri = data.getData();
            if (uri != null && data.getClipData() == null && data.getSelector() == null
                    && (data.getExtras() == null || data.getExtras().isEmpty())) {
                String action = data.getAction();
                // A missing action is accepted along with ACTION_CREATE_DOCUMENT; any other
                // action, or a URI that FileTransferPolicy refuses, ends in rejected below.
                if ((action == null || Intent.ACTION_CREATE_DOCUMENT.equals(action))
                        && FileTransferPolicy.isReadableContentUri(uri)) {
                    try {
                        OutputStream stream = resolver.openOutputStream(uri, "w");
                        if (stream == null) throw new IOException("SAF returned no output stream");
                        session.uri = uri;
                        session.stream = stream;
                        session.ownsDocument = true;
                        // On success the session stays pending with its stream, and the timeout
                        // keeps running; ownsDocument lets closeSession delete the file if the
                        // save later fails.
                        postStatus(currentId, "accepted");
                        return;
                    } catch (Exception e) {
                        session.uri = uri;
                        closeSession(session);
                        pendingSave = null;
                        cancelTimeout();
                        rememberId(currentId);
                        postStatus(currentId, "failed");
                        return;
                    }
                }
            }
            // Reached when the result held no usable single document, so the status is rejected
            // rather than cancelled.
            pendingSave = null;
            cancelTimeout();
            rememberId(currentId);
            postStatus(currentId, "rejected");
            return;
        }
        // A non-OK result code or missing data counts as the user cancelling, including the
        // RESULT_CANCELED sent when no picker could be launched.
        pendingSave = null;
        cancelTimeout();
        rememberId(currentId);
        postStatus(currentId, "cancelled");
    }

    public final void scheduleRetry(long retryGeneration, int attempt) {
        // Bounded retry; gives up after the last delay or once the generation changed.
        if (attempt >= RETRY_DELAYS_MS.length || retryGeneration != generation) return;
        // Only one retry is queued at a time; a newer attempt replaces the queued one.
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
            retryTask = null;
        }
        retryTask = new HandshakeTask(this, retryGeneration, attempt, 1);
        handler.postDelayed(retryTask, RETRY_DELAYS_MS[attempt]);
    }

    public final void postStatus(String id, String status) {
        // Drops the status silently when no port or token is set, or the id fails
        // FileTransferPolicy.isSafeTransferId.
        if (port == null || token == null || id == null || !FileTransferPolicy.isSafeTransferId(id)) return;
        // Example message: {"v":1,"type":"save-result-v1","token":…,"id":…,"status":"accepted"}.
        JSONObject response = new JSONObject();
        try {
            response.put("v", 1);
            response.put("type", "save-result-v1");
            response.put("token", token);
            response.put("id", id);
            response.put("status", status);
            port.postMessage(new WebMessage(response.toString()));
        } catch (JSONException | RuntimeException ignored) {
            // Errors are not reported to the page.
        }
    }

}
