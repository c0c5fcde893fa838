/*
 * Holds the fixed limits, protocol message names and stateless checks used to vet native file
 * uploads and saves passed between the page and the app. Each check is a pure function of its
 * arguments, or of an Intent or Uri, and either answers true or false or returns a cleaned value
 * with a fixed fallback.
 */
package app.norbedor.mobile;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;

import app.bridge.WebPermissions;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

/** Validation rules for native file transfers. */
public final class FileTransferPolicy {
    /**
     * 512 MiB, that is 536,870,912 bytes.
     */
    static final long MAX_FILE_BYTES = 512L * 1024L * 1024L;
    /**
     * A full 65,536-byte chunk encodes to 87,384 padded Base64 characters, within the 87,388 cap
     * in isValidBase64Chunk.
     */
    static final int CHUNK_BYTES = 64 * 1024;
    static final int MAX_NAME_CHARS = 128;
    static final int MAX_MIME_CHARS = 128;
    static final int MAX_TRANSFER_ID_CHARS = 96;
    static final int MAX_BRIDGE_TOKEN_CHARS = 96;
    static final int MAX_BRIDGE_MESSAGE_CHARS = 160 * 1024;
    static final String BRIDGE_MESSAGE = "norbedor-file-bridge-v1";
    static final String PORT_HANDSHAKE = "port-handshake-v1";
    static final String PORT_ACK = "port-ack-v1";
    static final String SAVE_REQUEST = "save-request-v1";
    static final String SAVE_CHUNK = "save-chunk-v1";
    static final String SAVE_END = "save-end-v1";
    static final String SAVE_CANCEL = "save-cancel-v1";
    static final String SAVE_RESULT = "save-result-v1";

    private static final Pattern SAFE_ID = Pattern.compile("[A-Za-z0-9_-]{1,96}");
    /**
     * Tokens are 32 to 96 hex characters; isSafeToken applies the same 96-character cap as well.
     */
    private static final Pattern TOKEN =
            Pattern.compile("[A-Fa-f0-9]{32,96}");

    private FileTransferPolicy() {
    }

    /** Native uploads intentionally allow only one local object at a time. */
    static boolean isSingleFileChooser(int mode) {
        return mode == WebChromeClient.FileChooserParams.MODE_OPEN;
    }

    public static boolean isReadableContentUri(Uri uri) {
        // Only a content URI with a non-empty authority and no user info, query or fragment is
        // accepted.
        return uri != null
                && "content".equalsIgnoreCase(uri.getScheme())
                && uri.getAuthority() != null
                && !uri.getAuthority().isEmpty()
                && uri.getUserInfo() == null
                && uri.getFragment() == null
                && uri.getQuery() == null;
    }

    public static boolean isSafeTransferId(String value) {
        return value != null && SAFE_ID.matcher(value).matches();
    }

    public static boolean isSafeToken(String value) {
        return value != null
                && value.length() <= MAX_BRIDGE_TOKEN_CHARS
                && TOKEN.matcher(value).matches();
    }

    static String safeDisplayName(String raw) {
        if (raw == null) {
            return "plik.bin";
        }
        final StringBuilder clean = new StringBuilder(Math.min(raw.length(), MAX_NAME_CHARS));
        // Truncates to 128 characters and replaces control characters, DEL, both slashes and ':'
        // with '_', so "../a:b" becomes ".._a_b".
        for (int i = 0; i < raw.length() && clean.length() < MAX_NAME_CHARS; i++) {
            final char c = raw.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '/' || c == '\\'
                    || c == ':' || c == 0) {
                clean.append('_');
            } else {
                clean.append(c);
            }
        }
        final String result = clean.toString().trim();
        // Trimming happens after truncation; a result that is empty, "." or ".." falls back to
        // "plik.bin".
        return result.isEmpty() || ".".equals(result) || "..".equals(result)
                ? "plik.bin" : result;
    }

    public static String safeMime(String raw) {
        // Length is checked before trimming, then the trimmed lowercase value must be
        // type/subtype, so " Image/PNG " becomes "image/png" and anything else becomes
        // application/octet-stream.
        if (raw == null || raw.length() == 0 || raw.length() > MAX_MIME_CHARS) {
            return "application/octet-stream";
        }
        final String value = raw.trim().toLowerCase(Locale.ROOT);
        if (!value.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+")) {
            return "application/octet-stream";
        }
        return value;
    }

    static boolean isBoundedSize(long value) {
        return value >= 0 && value <= MAX_FILE_BYTES;
    }

    static boolean isKnownBoundedSize(long value) {
        // A negative size, such as -1 for an unknown size, fails this check.
        return value >= 0 && isBoundedSize(value);
    }

    static boolean isAllowedChunkIndex(long actual, long expected) {
        // Chunks must arrive strictly in order; any index other than the expected next one is
        // refused.
        return actual >= 0 && actual == expected;
    }

    static boolean isAllowedChunkLength(int value) {
        return value >= 0 && value <= CHUNK_BYTES;
    }

    static boolean isValidBridgeMessage(String value) {
        return value != null && value.length() <= MAX_BRIDGE_MESSAGE_CHARS;
    }

    static boolean isCurrentPortAckType(String type) {
        return PORT_ACK.equals(type);
    }

    static boolean isFreshPortAck(
            String type, String token, String expectedToken, boolean alreadyOpen) {
        // An ack is accepted only when the port is not yet open and its token matches the expected
        // token, both in safe token form.
        return !alreadyOpen && isCurrentPortAckType(type) && isSafeToken(token)
                && isSafeToken(expectedToken) && expectedToken.equals(token);
    }

    /** Generations let stale native callbacks fail closed after teardown. */
    static boolean isCurrentGeneration(long actual, long current) {
        return actual == current;
    }

    static boolean isCreateDocumentResult(Intent data) {
        // Only a plain result URI passes; any clip data, selector or non-empty extras reject it,
        // and the action must be absent or CREATE_DOCUMENT.
        if (data == null || data.getData() == null
                || data.getClipData() != null
                || data.getSelector() != null
                || (data.getExtras() != null && !data.getExtras().isEmpty())) {
            return false;
        }
        final String action = data.getAction();
        return action == null || "android.intent.action.CREATE_DOCUMENT".equals(action);
    }

    static boolean isValidBase64Chunk(String value) {
        if (value == null || value.isEmpty()
                || value.length() > 87388) {
            return false;
        }
        // Standard Base64 alphabet with padding, so the length must be a multiple of 4.
        return value.length() % 4 == 0
                && value.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?");
    }

    static boolean isExactOrigin(String expectedOrigin, String candidateUrl) {
        return WebPermissions.isSameOrigin(expectedOrigin, candidateUrl);
    }

    static byte[] utf8(String value) {
        // Null becomes an empty array instead of throwing.
        return value == null
                ? new byte[0]
                : value.getBytes(StandardCharsets.UTF_8);
    }
}
