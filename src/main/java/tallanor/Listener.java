package tallanor;

/**
 * Implemented in Java and passed to MobileEngine.setListener; proxyListener instead wraps an
 * implementation on the Go side.
 */
public interface Listener {
    void onStatus(String labelHash, long version, String state, String detail);

    void onSignal(String labelHash, long version, String encodedSignal);

    void onLoopback(String labelHash, long version, String mode, long ipv6, String primaryIP, String secondaryIP, long localPort, String nat, String decision);
}
