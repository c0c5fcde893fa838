/*
 * Holds a WebView permission request together with a resource list and an origin string, for
 * handling later.
 */
package app.bridge;

import android.webkit.PermissionRequest;

public final class PermissionGrant {
	public final PermissionRequest request;
	public final String[] resources;
	public final String origin;

	public PermissionGrant(
			PermissionRequest request,
			String[] resources,
			String origin
	) {
		this.request = request;
		this.resources = resources;
		this.origin = origin;
	}
}
