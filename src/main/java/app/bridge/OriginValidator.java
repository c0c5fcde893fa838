/*
 * Accepts only a bare HTTPS origin and rewrites it to one canonical form: a lowercase host, the
 * port kept only if it was written, and a trailing slash. Every other input throws
 * IllegalArgumentException, or NullPointerException for null.
 */
package app.bridge;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public abstract class OriginValidator {
    /**
     * Host names of dot-separated labels, each 1 to 63 letters, digits or inner hyphens, at most
     * 253 characters in total; bracketed IPv6 hosts and underscores do not match.
     */
    public static final Pattern HOST_PATTERN = Pattern.compile(
            "(?i)(?=.{1,253}$)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*"
    );

    /** Normalizes a bare HTTPS origin; anything else throws. */
    public static String normalizeOrigin(String rawOrigin) {
        Objects.requireNonNull(rawOrigin, "origin");
        if (rawOrigin.isEmpty() || !rawOrigin.equals(rawOrigin.trim())) {
            throw new IllegalArgumentException("Origin must not be empty or padded");
        }
        URI uri;
        try {
            uri = new URI(rawOrigin);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Origin must be a valid URI", e);
        }

        String host = uri.getHost();
        String path = uri.getRawPath();
        boolean badPath = path != null && !path.isEmpty() && !"/".equals(path);
        boolean badPort = uri.getPort() != -1
                && (uri.getPort() < 1 || uri.getPort() > 65535);
        // The raw authority must be exactly host[:port].
        String allowedAuthority = host == null ? "" : host
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        boolean authorityProblem = uri.getRawAuthority() == null
                || !uri.getRawAuthority().equalsIgnoreCase(allowedAuthority);
        if (uri.isOpaque() || !"https".equalsIgnoreCase(uri.getScheme())
                || host == null || !HOST_PATTERN.matcher(host).matches()
                || badPort || authorityProblem
                || uri.getUserInfo() != null
                || uri.getRawQuery() != null || uri.getRawFragment() != null || badPath) {
            throw new IllegalArgumentException("Only a bare HTTPS origin is allowed");
        }
        // Example: host Example.COM with an explicit port 443 keeps its :443 and gets a lowercase
        // host and a trailing slash; an input with path / returns the same string as one with no
        // path.
        return "https://"
                + host.toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 ? "" : ":" + uri.getPort())
                + "/";
    }
}
