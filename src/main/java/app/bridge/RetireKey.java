package app.bridge;

/**
 * Key used to retire one direct native peer.
 */
public final class RetireKey {

    public final String peerId;
    /**
     * Retiring proceeds only when this equals the stored session's generation.
     */
    public final long generation;

    public RetireKey(String peerId, long generation) {
        this.peerId = peerId;
        this.generation = generation;
    }
}
