/*
 * Relays each message on a WebMessagePort to the owner's handler as a ChannelMessageTask, so
 * parsing runs on that handler's thread; the stored epoch travels with the task and is checked
 * there against the bridge's current generation.
 */
package app.bridge;

import android.webkit.WebMessage;
import android.webkit.WebMessagePort;

public final class ChannelPortCallback
        extends WebMessagePort.WebMessageCallback {
    public final int kind;
    public final Object owner;
    public final long epoch;

    public ChannelPortCallback(Object owner, long epoch, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.epoch = epoch;
    }

    @Override
    public void onMessage(WebMessagePort port, WebMessage message) {
        switch (this.kind) {
            case 0: {
                ((DirectPeerBridge) this.owner).handler.post(new ChannelMessageTask(this, this.epoch, port, message, 0));
                return;
            }
            // Any kind other than 0 is treated as a file save channel, and its task is built with
            // kind 2, which ChannelMessageTask handles in its default branch.
            default: {
                ((FileSaveBridge) this.owner).handler.post(new ChannelMessageTask(this, this.epoch, port, message, 2));
                return;
            }
        }
    }
}
