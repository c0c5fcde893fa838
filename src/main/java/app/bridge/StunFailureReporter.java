/*
 * Reports a resolution-stage failure for one session, as a Runnable to post later. An integer kind
 * selects the reason string: 0 failed, 1 timeout, 2 denied, 3 config invalid, and anything else
 * failed. The manager's fail is called only if the request epoch is still current and the manager
 * still maps the session's peer to this exact session object. A report arriving after a newer
 * request or a replacement session is dropped without effect.
 */
package app.bridge;

public final class StunFailureReporter implements Runnable {
    /**
     * Expected values 0 to 3. Any other value, negative included, is reported the same way as 0.
     */
    public final int kind;
    public final NativeDirectManager manager;
    public final long requestEpoch;
    public final PeerSession session;

    public StunFailureReporter(
            NativeDirectManager manager,
            long requestEpoch,
            PeerSession session,
            int failureKind
    ) {
        kind = failureKind;
        this.manager = manager;
        this.requestEpoch = requestEpoch;
        this.session = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Each case repeats the same staleness guard, so a late report never fails a newer
                // session for the same peer.
                if (manager.isCurrent(requestEpoch) && manager.sessions.get(session.fromPeer) == session) {
                    manager.fail(
                            requestEpoch,
                            session,
                            "stun-resolution-failed"
                    );
                }
                break;
            case 1:
                if (manager.isCurrent(requestEpoch) && manager.sessions.get(session.fromPeer) == session) {
                    manager.fail(
                            requestEpoch,
                            session,
                            "stun-resolution-timeout"
                    );
                }
                break;
            case 2:
                if (manager.isCurrent(requestEpoch) && manager.sessions.get(session.fromPeer) == session) {
                    manager.fail(
                            requestEpoch,
                            session,
                            "stun-resolution-denied"
                    );
                }
                break;
            case 3:
                if (manager.isCurrent(requestEpoch) && manager.sessions.get(session.fromPeer) == session) {
                    manager.fail(
                            requestEpoch,
                            session,
                            "stun-config-invalid"
                    );
                }
                break;
            // Unknown kinds fall back to the generic resolution failure rather than being ignored.
            default:
                if (manager.isCurrent(requestEpoch) && manager.sessions.get(session.fromPeer) == session) {
                    manager.fail(
                            requestEpoch,
                            session,
                            "stun-resolution-failed"
                    );
                }
                break;
        }
    }
}
