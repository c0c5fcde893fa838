/*
 * Holds the state of one peer session of NativeDirectManager. Identity fields and the start expiry
 * are copied once from the EngineConfig. The mutable fields are filled later: resolveFuture by
 * startPeer, and attemptToken, capability and descriptorSignature on the first descriptor in
 * handleRemoteSignal. DirectAllocationTask requires both endpoints to be set and keeps an
 * allocation's expiry within expiresAt and expiryLimit.
 */
package app.bridge;

import java.util.concurrent.Future;

public final class PeerSession {
    public final String fromPeer;
    public final String toPeer;
    public final String toIncarnationId;
    public final String fromIncarnationId;
    public final String startAttemptToken;
    public final String startCapability;
    public final long generation;
    public final long expiresAt;
    public long expiryLimit;
    public Future resolveFuture;
    public String localEndpoint;
    public String remoteEndpoint;
    public String attemptToken;
    public String capability;
    public String descriptorSignature;

    public PeerSession(EngineConfig config) {
        this.fromPeer = config.fromPeer;
        this.toPeer = config.toPeer;
        this.toIncarnationId = config.toIncarnationId;
        this.fromIncarnationId = config.fromIncarnationId;
        this.startAttemptToken = config.attemptToken;
        this.startCapability = config.capability;
        this.generation = config.generation;
        this.expiresAt = config.expiresAt;
    }
}
