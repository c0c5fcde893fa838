/*
 * Forwards each message from the page's port to the bridge's main handler as a kind 1 MessageTask,
 * with this callback as target so the task can reach the bridge.
 */
package app.bridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

/** Hands port messages to the main thread. */
public final class PortCallback extends WebMessagePort.WebMessageCallback {
    public final FastUnlockBridge bridge;
    public PortCallback(FastUnlockBridge bridge) { this.bridge = bridge; }
    @Override public void onMessage(WebMessagePort port, final WebMessage webMessage) {
        bridge.mainHandler.post(new MessageTask(this, webMessage, 1));
    }
}
