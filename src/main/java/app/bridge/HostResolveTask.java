package app.bridge;

import android.net.Network;

import java.net.UnknownHostException;
import java.util.concurrent.Callable;

/**
 * Resolves the host through the given network rather than the process default; the result is an
 * InetAddress array returned as Object.
 */
public final class HostResolveTask implements Callable {
    public final Network network;
    public final HostPort request;

    public HostResolveTask(Network network, HostPort request) {
        this.network = network;
        this.request = request;
    }

    @Override
    public final Object call() throws UnknownHostException {
        return network.getAllByName(this.request.host);
    }
}
