/*
 * Callback contract for reporting per-peer status changes, signaling payloads and loopback
 * endpoint details, each tagged with the peer id and a generation.
 */
package tallanor;

public interface Listener {
    void onStatus(String peerId, long generation, String status, String reason);

    void onSignal(String peerId, long generation, String signalJSON);

    void onLoopback(String peerId, long generation, String address, long port, String username, String password, long expiresAt, String advertisedLocalEndpointJSON, String selectedRemoteEndpointJSON);
}
