/*
 * Immutable host and port pair that resolveStunServers hands to each lookup task.
 */
package app.bridge;

public final class HostPort {
    public final String host;
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
