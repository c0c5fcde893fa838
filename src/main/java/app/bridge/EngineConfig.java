/*
 * Immutable holder for the fields of a native-direct-start-v1 message, which
 * DirectPeerBridge.parseDescriptor returns and which is passed, with the bridge generation, to
 * NativeDirectManager.startPeer. The constructor only assigns fields and checks nothing.
 */
package app.bridge;

/**
 * One validated native-direct-start descriptor; from is the remote peer that keys the session.
 */
public final class EngineConfig {
    public final String fromPeer;
    public final String toPeer;
    public final String fromIncarnationId;
    public final String toIncarnationId;
    public final String attemptToken;
    /**
     * The generation carried in the descriptor itself, separate from the bridge generation passed
     * alongside it to startPeer.
     */
    public final long generation;
    public final long expiresAt;
    public final String eventId;
    public final String capability;
    /**
     * Holds the array reference as passed to the constructor.
     */
    public final String[] stunUrls;

    public EngineConfig(String fromPeer, String toPeer, String fromIncarnationId,
            String toIncarnationId, String attemptToken, long generation, long expiresAt,
            String eventId, String capability, String[] stunUrls) {
        this.fromPeer = fromPeer;
        this.toPeer = toPeer;
        this.fromIncarnationId = fromIncarnationId;
        this.toIncarnationId = toIncarnationId;
        this.attemptToken = attemptToken;
        this.generation = generation;
        this.expiresAt = expiresAt;
        this.eventId = eventId;
        this.capability = capability;
        this.stunUrls = stunUrls;
    }
}
