/*
 * Wraps a single host lookup as a Callable so it can run off the calling thread. Every address
 * found is returned, a failed lookup surfaces as UnknownHostException, and the port in the
 * HostPort is unused.
 */
package app.bridge;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;

/**
 * Resolves the host through the given network rather than the process default.
 */
public final class HostResolveTask implements Callable<InetAddress[]> {
    public final Network network;
    public final HostPort request;

    public HostResolveTask(Network network, HostPort request) {
        this.network = network;
        this.request = request;
    }

    @Override
    public final InetAddress[] call() throws UnknownHostException {
        return network.getAllByName(this.request.host);
    }
}
