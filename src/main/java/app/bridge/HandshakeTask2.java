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
 * + 1. The counter is a generation snapshot, and the task does nothing once the generation moves
 * on.
 */
public final class HandshakeTask2 implements Runnable {

	public final int mode;
	public final DirectPeerBridge session;
	public final long counter;
	public final int attempt;

	public HandshakeTask2(DirectPeerBridge session, long counter, int attempt, int mode) {
		this.mode = mode;
		this.session = session;
		this.counter = counter;
		this.attempt = attempt;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0:
				WebView loaded = session.webView;

				// Runs only for the current generation, while not ready and on a trusted page.
				if(session.generation == counter &&
						!session.ready &&
						session.host.isPageTrusted()) {

					// Any earlier port is closed before a new channel replaces it.
					session.closePort();

					WebMessagePort[] channel = null;
					boolean complete = true;

					try {
						channel = loaded.createWebMessageChannel();
					} catch (RuntimeException ignored) {
						complete = false;
					}
					if(complete) {
						// Needs exactly two non-null ports; otherwise nothing is sent, but a retry
						// is still scheduled.
						if(channel != null && channel.length == 2) if(channel[0] != null) if (channel[1] != null) {
							session.port = channel[0];
							byte[] tokenBytes = new byte[32];
							new SecureRandom().nextBytes(tokenBytes);
							session.token = Base64.getUrlEncoder()
									.withoutPadding()
									.encodeToString(tokenBytes);
							Arrays.fill(tokenBytes, (byte) 0);
							session.port.setWebMessageCallback(new PortCallback2(session, counter, 0));
							try {
								JSONObject fingerprint = new JSONObject();

								fingerprint.put(
										"platform",
										"android"
								);

								fingerprint.put(
										"engine",
										"norbedor-native-direct"
								);

								fingerprint.put(
										"version",
										"0.1.0-mvp"
								);

								fingerprint.put(
										"policy",
										"direct-only"
								);

								JSONObject init = new JSONObject();

								init.put(
										"v",
										1
								);

								init.put(
										"type",
										"native-direct-handshake-v1"
								);

								init.put(
										"token",
										session.token
								);

								init.put(
										"attestation",
										fingerprint
								);

								loaded.postWebMessage(new WebMessage(
										init.toString(),
										new WebMessagePort[] {
												channel[1]
										}
								), Uri.parse(session.interfaceName));
							} catch (JSONException | RuntimeException ignored) {
								// A failed send closes the port; the retry below still runs.
								session.closePort();
							}
						}
					}
					// A retry follows every attempt that passed the guard, including a successful
					// send. Later attempts stop once ready is set or the generation changes.
					session.scheduleRetry(counter, attempt);
				}
				return;
			default:
				session.pendingRetry = null;
			// Requeued only while the generation is unchanged; for example, attempt 2 becomes
			// attempt 3.
			if(counter == session.generation) session.handler.post(new HandshakeTask2(session, this.counter, attempt + 1, 0));
		}
	}


}
