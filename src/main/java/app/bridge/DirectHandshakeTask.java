/*
 * Runs one step of a handshake that gives a web page a private message port and a fresh session
 * token on a DirectPeerBridge. The attempt step posts a version-1 JSON handshake to the bridge
 * origin and then asks the bridge to schedule a retry. The requeue step posts a new attempt step
 * through the bridge handler. Generation and attempt are carried from task to task, so a reload
 * that bumps the bridge generation turns queued tasks into no-ops.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mode 0 attempts a handshake; any other mode clears pendingRetry and requeues mode 0 with attempt
 * + 1. The generation is a snapshot, and the task does nothing once the generation moves
 * on.
 */
public final class DirectHandshakeTask implements Runnable {

	public final int mode;
	public final DirectPeerBridge bridge;
	/**
	 * Compared with bridge.generation at run time in both steps. A mismatch means a newer page
	 * load owns the bridge.
	 */
	public final long generation;
	public final int attempt;

	public DirectHandshakeTask(DirectPeerBridge bridge, long generation, int attempt, int mode) {
		this.mode = mode;
		this.bridge = bridge;
		this.generation = generation;
		this.attempt = attempt;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0:
				WebView webView = bridge.webView;

				// The attempt runs only while the generation is current, the bridge is not yet
				// ready, and the host still reports a trusted page.
				if(bridge.generation == generation &&
						!bridge.ready &&
						bridge.host.isPageTrusted()) {

					// Closes any port left from an earlier attempt before a new channel takes its
					// place.
					bridge.closePort();

					WebMessagePort[] channel = null;
					boolean complete = true;

					try {
						channel = webView.createWebMessageChannel();
					} catch (RuntimeException ignored) {
						complete = false;
					}
					if(complete) {
						// A null channel, a wrong length or a null end is skipped silently, but
						// the retry below is still scheduled.
						if(channel != null && channel.length == 2) if(channel[0] != null) if (channel[1] != null) {
							bridge.port = channel[0];
							// 32 random bytes encode to a 43-character URL-safe token without
							// padding, and the raw bytes are zeroed once encoded.
							byte[] tokenBytes = new byte[32];
							new SecureRandom().nextBytes(tokenBytes);
							bridge.token = Base64.getUrlEncoder()
									.withoutPadding()
									.encodeToString(tokenBytes);
							Arrays.fill(tokenBytes, (byte) 0);
							// The callback is installed before the handshake is posted, so a reply
							// on channel[0] always finds a handler.
							bridge.port.setWebMessageCallback(new ChannelPortCallback(bridge, generation, 0));
							try {
								JSONObject attestation = new JSONObject();

								attestation.put(
										"platform",
										"android"
								);

								attestation.put(
										"engine",
										"norbedor-native-direct"
								);

								attestation.put(
										"version",
										"0.1.0-mvp"
								);

								attestation.put(
										"policy",
										"direct-only"
								);

								JSONObject handshake = new JSONObject();

								handshake.put(
										"v",
										1
								);

								handshake.put(
										"type",
										"native-direct-handshake-v1"
								);

								handshake.put(
										"token",
										bridge.token
								);

								handshake.put(
										"attestation",
										attestation
								);

								// channel[1] is transferred to the page with the message. The
								// target origin limits delivery to a page on bridge.origin.
								webView.postWebMessage(new WebMessage(
										handshake.toString(),
										new WebMessagePort[] {
												channel[1]
										}
								), Uri.parse(bridge.origin));
							} catch (JSONException | RuntimeException ignored) {
								bridge.closePort();
							}
						}
					}
					// Runs on success and on failure alike once the guard above has passed.
					bridge.scheduleRetry(generation, attempt);
				}
				return;
			default:
				bridge.pendingRetry = null;
			// If a reload happened between scheduling and running, the chain stops here.
			if(generation == bridge.generation) bridge.handler.post(new DirectHandshakeTask(bridge, this.generation, attempt + 1, 0));
		}
	}


}
