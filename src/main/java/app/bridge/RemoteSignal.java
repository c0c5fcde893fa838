package app.bridge;

/**
 * Remote signal extracted from one native-direct envelope.
 */
public final class RemoteSignal {

    public final String peerId;
    public final long generation;
    public final String payload;

    /**
     * The callId argument is stored as peerId.
     */
    public RemoteSignal(String callId, long generation, String payload) {
        this.peerId = callId;
        this.generation = generation;
        this.payload = payload;
    }
}
