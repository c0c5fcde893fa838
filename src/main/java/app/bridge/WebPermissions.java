/*
 * Holds two static checks applied before WebView requests are honoured: isMediaOnly limits
 * permission requests to camera and microphone capture, and isSameOrigin compares a page URL with
 * the configured origin by scheme, host and effective port.
 */
package app.bridge;

import android.webkit.PermissionRequest;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;

public abstract class WebPermissions {
    /** Accepts one or two distinct media capture resources and nothing else. */
    public static boolean isMediaOnly(String[] resources) {
        // Example: video plus audio capture passes, while an empty array, three entries or the
        // same capture listed twice fails.
        if (resources == null || resources.length == 0 || resources.length > 2) return false;
        Set<String> unique = new HashSet<>();
        for (String resource : resources) {
            if (!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) return false;
            // Reject duplicates.
            if (!unique.add(resource)) return false;
        }
        return true;
    }

    /** Same-origin check of a URL against the expected origin. */
    public static boolean isSameOrigin(String expectedOrigin, String rawUrl) {
        if (rawUrl == null || rawUrl.isEmpty()) return false;
        try {
            // An expected origin that fails normalization makes the result false rather than
            // throwing.
            URI expected = new URI(OriginValidator.normalizeOrigin(expectedOrigin));
            URI actual = new URI(rawUrl);
            // Fail closed for opaque, host-less or userinfo URLs.
            if (actual.isOpaque() || actual.getHost() == null
                    || actual.getUserInfo() != null
                    || !"https".equalsIgnoreCase(actual.getScheme())) return false;
            if (!expected.getHost().equalsIgnoreCase(actual.getHost())) return false;
            // A missing port counts as 443, so a URL with an explicit :443 matches an origin
            // written without a port; the URL's path, query and fragment are not compared.
            int expectedPort = expected.getPort() == -1 ? 443 : expected.getPort();
            int actualPort = actual.getPort() == -1 ? 443 : actual.getPort();
            if (expectedPort != actualPort) return false;
            String actualAuthority = actual.getHost()
                    + (actual.getPort() == -1 ? "" : ":" + actual.getPort());
            // As in normalizeOrigin, the raw authority must be just host[:port] for the URL to
            // match.
            return actual.getRawAuthority() != null
                    && actual.getRawAuthority().equalsIgnoreCase(actualAuthority);
        } catch (URISyntaxException | IllegalArgumentException e) {
            return false;
        }
    }
}
