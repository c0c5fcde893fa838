/*
 * Starts the native direct engine for one peer session once its STUN hosts have been resolved. It
 * is meant to run after resolution. It first drops out quietly if the manager's request epoch has
 * moved on or another session now owns the peer. It then fails the session if the active network
 * changed or the session expired. Otherwise it passes the session and config fields plus the hosts
 * to the engine. Any start exception is reduced to a short reason string for the manager's fail
 * call.
 */
package app.bridge;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;

public final class EngineStartTask implements Runnable {
    public final NativeDirectManager manager;
    public final long requestEpoch;
    public final PeerSession session;
    public final Network network;
    public final EngineConfig config;
    /**
     * Addresses resolved on network, sent to the engine in array order.
     */
    public final String[] hosts;

    public EngineStartTask(
            NativeDirectManager manager,
            long requestEpoch,
            PeerSession session,
            Network activeNetwork,
            EngineConfig engineConfig,
            String[] resolvedHosts
    ) {
        this.manager = manager;
        this.requestEpoch = requestEpoch;
        this.session = session;
        network = activeNetwork;
        config = engineConfig;
        hosts = resolvedHosts;
    }

    @Override
    public final void run() {
        // A stale task returns without calling fail, so it cannot tear down a newer request or a
        // replacement session for the same peer.
        if (!manager.isCurrent(requestEpoch) || manager.sessions.get(session.fromPeer) != session) {
            return;
        }
        // Any RuntimeException during the lookup leaves currentNetwork null, which the check below
        // treats as a changed network.
        ConnectivityManager connectivity = null;
        Network currentNetwork = null;
        try {
            connectivity = (ConnectivityManager) manager.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                currentNetwork = connectivity.getActiveNetwork();
            }
        } catch (RuntimeException ignored) {
        }
        // The resolved hosts are only valid on the network they were resolved on
        if (!network.equals(currentNetwork) || session.expiresAt <= System.currentTimeMillis()) {
            // An expired session is reported under the same reason, e.g. expiresAt equal to now
            // already fails.
            manager.fail(requestEpoch, session, "stun-network-changed");
            return;
        }
        try {
            // Hosts are serialized as a JSON array string, so {"a", "b"} becomes ["a","b"].
            manager.engine.start(
                    session.fromPeer,
                    config.fromPeer,
                    config.toPeer,
                    config.fromIncarnationId,
                    config.toIncarnationId,
                    config.attemptToken,
                    config.eventId,
                    config.capability,
                    session.generation,
                    session.expiresAt,
                    new JSONArray(Arrays.asList(hosts)).toString()
            );
        } catch (Exception error) {
            // A null message becomes "", which matches no branch and yields engine-start-failed.
            // Locale.ROOT keeps lowercasing independent of the device locale.
            String message = error.getMessage() == null
                    ? ""
                    : error.getMessage().toLowerCase(Locale.ROOT);
            String userReason;
            // Branch order decides ties: "STUN resolution failed" maps here before the broader
            // "stun" test, and a message containing both "stun" and "closed" maps to
            // stun-config-invalid.
            if (message.contains("stun resolution failed")) {
                userReason = "stun-resolution-failed";
            } else if (message.contains("stun") || message.contains("descriptor expiry")) {
                userReason = "stun-config-invalid";
            } else if (message.contains("bind udp socket")) {
                userReason = "socket-bind-failed";
            } else if (message.contains("no usable host address")) {
                userReason = "host-address-unavailable";
            } else if (message.contains("already active")) {
                userReason = "duplicate-peer";
            } else if (message.contains("closed")) {
                userReason = "engine-closed";
            } else {
                userReason = "engine-start-failed";
            }
            manager.fail(requestEpoch, session, userReason);
        }
    }
}
