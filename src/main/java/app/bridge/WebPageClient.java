/*
 * Keeps the WebView on the home origin and rebuilds the native bridges on each page load.
 * Navigation off the home origin is refused, a start off the home origin is sent back to the home
 * URL, and every page start resets the file picker, the fast-unlock session and the engine. When a
 * home-origin page finishes loading, this client resets the file-save bridge and queues its
 * handshake, opens a new fast-unlock port with a fresh token, and bumps the signaling generation
 * before queueing a new direct handshake.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.norbedor.mobile.LauncherActivity;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebPageClient extends WebViewClient {

	public final LauncherActivity activity;

	public WebPageClient(LauncherActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(
			WebView view,
			WebResourceRequest request
	) {
		// Returning true blocks the load, so a null request or a foreign origin never navigates.
		return request == null || !WebPermissions.isSameOrigin(
				activity.homeUrl, request.getUrl() == null ?
						null : request.getUrl().toString());
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return !WebPermissions.isSameOrigin(activity.homeUrl, url);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.cancelFilePicker();
		if (activity.fastUnlock != null) {
			activity.fastUnlock.resetSession();
		}
		if (activity.engine != null) activity.engine.reset();
		// The resets above run before this check, so a redirected load also starts from clean
		// bridge state.
		if (!WebPermissions.isSameOrigin(activity.homeUrl, url)) {
			view.stopLoading();
			view.loadUrl(activity.homeUrl);
			return;
		}
		super.onPageStarted(view, url, favicon);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (WebPermissions.isSameOrigin(activity.homeUrl, url) &&
				activity.fileSave != null) {
			activity.fileSave.resetSession();
			long generation = activity.fileSave.generation;
			// The handshake is queued only if the origin is allowed and the generation did not
			// change after the reset.
			if (activity.fileSave.listener.isOriginAllowed() &&
					generation == activity.fileSave.generation) {
				activity.fileSave.handler.post(
						new HandshakeTask(activity.fileSave, generation, 0, 0));
			}
		}
		if (WebPermissions.isSameOrigin(activity.homeUrl, url) &&
				activity.fastUnlock != null) {
			FastUnlockBridge bridge = activity.fastUnlock;
			WebView bridgeView = bridge.webView;
			bridge.resetSession();
			String origin = bridge.origin;
			// This check compares against the bridge's own origin, not the home URL.
			if (WebPermissions.isSameOrigin(origin, bridgeView.getUrl())) {
				WebMessagePort[] ports = null;
				boolean created = true;
				try {
					ports = bridgeView.createWebMessageChannel();
				} catch (RuntimeException ignored) {
					created = false;
				}
				if (created) {
					bridge.port = ports[0];
					// 32 random bytes encode to a 43-character unpadded token, and the raw bytes
					// are zeroed afterwards.
					byte[] tokenBytes = new byte[32];
					new SecureRandom().nextBytes(tokenBytes);
					String token = Base64.getUrlEncoder()
							.withoutPadding()
							.encodeToString(tokenBytes);
					Arrays.fill(tokenBytes, (byte) 0);
					bridge.token = token;
					bridge.handshakeDone = false;
					bridge.port.setWebMessageCallback(new PortCallback(bridge));
					JSONObject message = new JSONObject();
					try {
						message.put("v", 1);
						message.put("type", "p2pc_fast_unlock_port_v1");
						message.put("token", bridge.token);
						// ports[1] goes to the page. Targeting the bridge origin means only a page
						// on that origin receives it.
						bridgeView.postWebMessage(new WebMessage(
								message.toString(),
								new WebMessagePort[] { ports[1] }
						), Uri.parse(origin));
					} catch (JSONException | RuntimeException ignored) {
						// A failed post clears the port and token, so no result can be sent on a
						// half-built channel.
						bridge.resetSession();
					}
				}
			}
		}
		if (WebPermissions.isSameOrigin(activity.homeUrl, url) &&
				activity.engine != null && !activity.engine.closed) {
			activity.engine.reset();
			if (activity.engine.isPageTrusted()) {
				DirectPeerBridge signaling = activity.engine.signaling;
				// Bumping the generation makes every earlier DirectHandshakeTask a no-op, because
				// each one compares its snapshot with this value.
				signaling.generation += 1L;
				signaling.cancelPendingRetry();
				signaling.closePort();
				long epoch = signaling.generation;
				if (signaling.host.isPageTrusted() && epoch == signaling.generation) {
					// Starts a fresh chain at attempt 0 in the attempt mode.
					signaling.handler.post(new DirectHandshakeTask(signaling, epoch, 0, 0));
				}
				activity.engine.epoch = epoch;
			}
		}
		super.onPageFinished(view, url);
	}

	@Override
	public void onReceivedSslError(
			WebView webview,
			SslErrorHandler handler,
			SslError error
	) {
		// Cancelling makes every certificate error fail the load.
		handler.cancel();
	}

	@Override
	public void onReceivedError(
			WebView view,
			WebResourceRequest request,
			WebResourceError error
	) {
		// Only main-frame errors for foreign origins stop the load. Errors for subresources and
		// home-origin pages pass through.
		if (request != null && request.isForMainFrame() &&
				!WebPermissions.isSameOrigin(activity.homeUrl,
						request.getUrl() == null ? null :
						request.getUrl().toString())) {
			view.stopLoading();
		}
		super.onReceivedError(view, request, error);
	}
}
