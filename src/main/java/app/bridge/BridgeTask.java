/*
 * Carries one of two jobs, chosen by mode, in shared untyped fields that run() casts back to their
 * real types. Mode 0 resolves a config's STUN URLs on the manager's worker pool. It then posts
 * either an EngineStartTask with the resolved servers or a StunFailureReporter. Mode 1 checks a
 * native peer status against the manager's current sessions, maps it to one of four bridge states
 * and forwards it. The session is dropped once a terminal status has been sent.
 */
package app.bridge;

import android.net.Network;

import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

public final class BridgeTask implements Runnable {
    // 0: resolve STUN servers for a session, 1: forward a native peer status to the bridge.
    public final int mode;
    /**
     * Per mode, owner is a manager or a HostListener, peerId a PeerSession or a peer id, payload
     * an EngineConfig or a state, and detail a Network or a reason.
     */
    public final Object owner;
    public final long generation;
    public final Object peerId;
    public final Object payload;
    public final Object detail;

    public BridgeTask(HostListener listener, String peerId, long generation, String state, String reason) {
      this.mode = 1;
      this.owner = listener;
      this.peerId = peerId;
      this.generation = generation;
      this.payload = state;
      this.detail = reason;
    }

    public BridgeTask(NativeDirectManager owner, long generation, PeerSession session, EngineConfig config, Network network) {
      this.mode = 0;
      this.owner = owner;
      this.generation = generation;
      this.peerId = session;
      this.payload = config;
      this.detail = network;
    }

    @Override public final void run() {
      switch (mode) {
        case 0: {
      final NativeDirectManager owner = (NativeDirectManager) this.owner;
      final PeerSession session = (PeerSession) this.peerId;
      final EngineConfig config = (EngineConfig) this.payload;
      final Network network = (Network) this.detail;
      String[] resolvedServers;
      try {
        resolvedServers = NativeDirectManager.resolveStunServers(network, config.stunUrls, owner.workerPool);
      } catch (UnknownHostException exception) {
        // Each exception class maps to its own code, 0 to 4. IllegalArgumentException is caught
        // before the broader RuntimeException, so it keeps code 3.
        owner.post(new StunFailureReporter(owner, generation, session, 0));
        return;
      } catch (TimeoutException exception) {
        owner.post(new StunFailureReporter(owner, generation, session, 1));
        return;
      } catch (InterruptedException exception) {
        // Restores the interrupt flag and posts nothing, so the session gets neither a start nor a
        // failure report.
        Thread.currentThread().interrupt();
        return;
      } catch (SecurityException exception) {
        owner.post(new StunFailureReporter(owner, generation, session, 2));
        return;
      } catch (IllegalArgumentException exception) {
        owner.post(new StunFailureReporter(owner, generation, session, 3));
        return;
      } catch (RuntimeException exception) {
        owner.post(new StunFailureReporter(owner, generation, session, 4));
        return;
      }
      owner.post(new EngineStartTask(owner, generation, session, network, config, resolvedServers));
      return;
        }
        default: {
      final HostListener listener = (HostListener) this.owner;
      final NativeDirectManager owner = (NativeDirectManager) listener.target;
      if (owner.isCurrent(owner.epoch)) {
        HashMap<String, PeerSession> sessions = owner.sessions;
        PeerSession activeSession = sessions.get(this.peerId);
        // A status from an older generation is dropped silently, e.g. one for 3 arriving after the
        // session moved to 4.
        if (activeSession != null && activeSession.generation == this.generation) {
          String reason = (String) this.detail;
          if (reason != null) {
            // A reason that is empty, over 96 chars or non-printable drops the whole status rather
            // than sending it without a reason.
            if (!DirectPeerBridge.isPrintableAsciiWithin(reason, 96)) {
              return;
            }
          }
          String nativeState = (String) this.payload;
          // Any state not recognised below is reported as a failure.
          String bridgeState = "probing".equals(nativeState)
              ? "probing"
              : "connected".equals(nativeState)
                  ? "connected"
                  : ("unavailable".equals(nativeState)
                      || "retired".equals(nativeState)
                      || "direct_unavailable".equals(nativeState))
                      ? "unavailable"
                      : "failed";
          // The session is removed only if the post succeeded and the state is terminal. For
          // example, an unrecognised state becomes failed and removes the session once it is sent,
          // while probing keeps it.
          if (owner.signaling.peerStatus(owner.epoch,
                  activeSession.fromPeer, activeSession.generation, bridgeState,
                  reason)
              && ("unavailable".equals(bridgeState)
                  || "failed".equals(bridgeState))) {
            sessions.remove(activeSession.fromPeer);
          }
        }
      }
          return;
        }
      }
    }
}
