/*
 * Immutable result of DirectPeerBridge.parsePeerSignal, handed with the message generation to
 * NativeDirectManager.handleRemoteSignal.
 */
package app.bridge;

/**
 * Remote signal extracted from one native-direct envelope.
 */
public final class RemoteSignal {

    public final String peerId;
    public final long generation;
    public final String payload;

    public RemoteSignal(String peerId, long generation, String payload) {
        this.peerId = peerId;
        this.generation = generation;
        this.payload = payload;
    }
}
