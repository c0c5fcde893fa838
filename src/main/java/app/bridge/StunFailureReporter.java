package app.bridge;

/**
 * Delivers a failure reason for one engine attempt when the STUN step reports a failure kind, but
 * only if that attempt is still the live one.
 */
public final class StunFailureReporter implements Runnable {
    public final int kind;
    public final NativeDirectManager engine;
    public final long attemptId;
    public final PeerSession attempt;

    public StunFailureReporter(
            NativeDirectManager nativeEngine,
            long generation,
            PeerSession session,
            int failureKind
    ) {
        kind = failureKind;
        engine = nativeEngine;
        attemptId = generation;
        attempt = session;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Both checks are needed: the generation must still be current and the session map
                // must still hold this exact object (identity, not equals), so a late report for a
                // replaced session never fails its successor.
                if (engine.isCurrent(attemptId) && engine.sessions.get(attempt.fromPeer) == attempt) {
                    engine.fail(
                            attemptId,
                            attempt,
                            "stun-resolution-failed"
                    );
                }
                break;
            case 1:
                if (engine.isCurrent(attemptId) && engine.sessions.get(attempt.fromPeer) == attempt) {
                    engine.fail(
                            attemptId,
                            attempt,
                            "stun-resolution-timeout"
                    );
                }
                break;
            case 2:
                if (engine.isCurrent(attemptId) && engine.sessions.get(attempt.fromPeer) == attempt) {
                    engine.fail(
                            attemptId,
                            attempt,
                            "stun-resolution-denied"
                    );
                }
                break;
            case 3:
                if (engine.isCurrent(attemptId) && engine.sessions.get(attempt.fromPeer) == attempt) {
                    engine.fail(
                            attemptId,
                            attempt,
                            "stun-config-invalid"
                    );
                }
                break;
            // Unknown kinds get the same reason as kind 0.
            default:
                if (engine.isCurrent(attemptId) && engine.sessions.get(attempt.fromPeer) == attempt) {
                    engine.fail(
                            attemptId,
                            attempt,
                            "stun-resolution-failed"
                    );
                }
                break;
        }
    }
}
