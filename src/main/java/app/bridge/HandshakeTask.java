/*
 * Runs one step of the message-channel handshake between a FileSaveBridge and its page. Phase 0
 * closes any open port and creates a new channel, keeps one end with a fresh random token and a
 * ChannelPortCallback, and posts the other end with the token to the bridge origin. Once it gets
 * past its opening checks, it schedules a retry whether the channel step fails or succeeds. Any
 * other phase is that retry: unless the bridge has become active or its generation changed, it
 * posts a new phase-0 task with the next attempt number.
 */
package app.bridge;

import android.net.Uri;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class HandshakeTask implements Runnable {
    public final FileSaveBridge bridge;
    public final long generation;
    public final int attempt;
    // 0 starts a handshake attempt; any other value posts the next attempt.
    public final int phase;

    public HandshakeTask(FileSaveBridge bridge, long generation, int attempt, int phase) {
        this.bridge = bridge;
        this.generation = generation;
        this.attempt = attempt;
        this.phase = phase;
    }

    @Override
    public void run() {
        switch (phase) {
            case 0: {
                final WebView webView = bridge.webView;
                // A stale generation, an already active bridge or a disallowed origin ends the
                // attempt without scheduling another one.
                if (generation != bridge.generation
                        || bridge.active
                        || !bridge.listener.isOriginAllowed()) {
                    return;
                }
                // Closing first keeps at most one port on the bridge, so a new attempt replaces
                // the unanswered port of the previous one.
                bridge.closePort();
                final WebMessagePort[] ports;
                try {
                    ports = webView.createWebMessageChannel();
                } catch (RuntimeException failure) {
                    bridge.scheduleRetry(generation, attempt);
                    return;
                }
                // ports[0] stays with the bridge; ports[1] is transferred to the page with the
                // handshake message.
                bridge.port = ports[0];
                // 32 random bytes give a 64-character lowercase hex token. The mask maps each
                // signed byte to 0–255, so byte -1 becomes 255 and is written "ff".
                final byte[] randomBytes = new byte[32];
                new SecureRandom().nextBytes(randomBytes);
                final StringBuilder tokenBuilder = new StringBuilder(64);
                for (byte value : randomBytes) {
                    tokenBuilder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
                }
                // The raw bytes are cleared once the hex form exists.
                Arrays.fill(randomBytes, (byte) 0);
                bridge.token = tokenBuilder.toString();
                // While active stays false, the retry scheduled below starts another attempt.
                bridge.active = false;
                bridge.port.setWebMessageCallback(
                        new ChannelPortCallback(bridge, generation, 1));
                // Fixed string and int values cannot make put throw, so a JSONException is treated
                // as impossible.
                JSONObject envelope = new JSONObject();
                try {
                    envelope.put("v", 1);
                    envelope.put("type", "port-handshake-v1");
                    envelope.put("token", bridge.token);
                } catch (JSONException impossible) {
                    throw new AssertionError(impossible);
                }
                try {
                    // The target origin limits delivery to a page of bridge.origin.
                    webView.postWebMessage(
                            new WebMessage(envelope.toString(), new WebMessagePort[]{ports[1]}),
                            Uri.parse(bridge.origin));
                } catch (RuntimeException failure) {
                    bridge.closePort();
                    bridge.scheduleRetry(generation, attempt);
                    return;
                }
                // Scheduled even after a successful post; it has an effect only if the bridge is
                // still inactive under the same generation when it runs.
                bridge.scheduleRetry(generation, attempt);
                return;
            }
            default: {
                // Cleared before any early return, so no stale retry reference remains.
                bridge.retryTask = null;
                if (bridge.active || generation != bridge.generation) {
                    return;
                }
                // Attempt numbers only grow; the new task runs on the bridge handler as phase 0.
                final int nextAttempt = attempt + 1;
                if (generation == bridge.generation) {
                    final HandshakeTask task = new HandshakeTask(
                            bridge, generation, nextAttempt, 0);
                    bridge.handler.post(task);
                }
            }
        }
    }
}
