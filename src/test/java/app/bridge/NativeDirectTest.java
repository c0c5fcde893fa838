package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.os.Looper;

import app.Page;
import app.norbedor.mobile.LauncherActivity;

import host.Start;

import java.net.InetAddress;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class NativeDirectTest {
    /**
     * The start and every remote signal carry the same capability and attempt token, as messages
     * of one attempt would.
     */
    private static final String CAPABILITY = "cap0123456789abcdefghijklmnopqrstuvwxyzABCD";
    private static final String ATTEMPT = "attempt-token-0001";
    // An IP literal, so the lookup never leaves the machine; the engine stand-in sends it nothing.
    private static final String STUN = "stun:203.0.113.5:3478";

    private LauncherActivity activity;
    private NativeDirectManager manager;
    private Page page;
    /**
     * Set 90 seconds after setup and reused in every message, so starts and signals stay unexpired
     * for the whole test.
     */
    private long expiresAt;

    @Before
    public void launchOnWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = connectivity.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
        LinkProperties links = new LinkProperties();
        links.addLinkAddress(new LinkAddress("192.168.1.20/24"));
        links.addRoute(new RouteInfo(InetAddress.getByName("192.168.1.1")));
        shadowOf(connectivity).setLinkProperties(network, links);

        activity = Start.launch(Start.launcherIntent()).get();
        manager = activity.engine;
        page = Page.of(activity.webView, "native-direct-handshake-v1");
        page.send("{\"v\":1,\"type\":\"native-direct-ack-v1\",\"token\":\"{token}\"}");
        expiresAt = System.currentTimeMillis() + 90_000L;
    }

    /**
     * The STUN URLs are joined into a JSON string array, for example two URLs give ["a","b"] and
     * none gives [].
     */
    private String descriptor(String from, long generation, String... stunUrls) {
        StringBuilder urls = new StringBuilder();
        for (String url : stunUrls) {
            urls.append(urls.length() == 0 ? "" : ",").append('"').append(url).append('"');
        }
        return "{\"v\":1,\"type\":\"native-direct-start-v1\",\"token\":\"{token}\","
                + "\"state\":\"descriptor\",\"from\":\"" + from + "\",\"to\":\"local-peer\","
                + "\"fromIncarnationId\":\"remote-inc\",\"toIncarnationId\":\"local-inc\","
                + "\"attemptToken\":\"" + ATTEMPT + "\",\"generation\":" + generation
                + ",\"expiresAt\":" + expiresAt + ",\"eventId\":\"event-1\","
                + "\"capability\":\"" + CAPABILITY + "\",\"stunUrls\":[" + urls + "]}";
    }

    /**
     * The inner signal is written as the remote peer would send it, carries no channel token, and
     * is fixed at generation 1. endpoints is raw JSON text that starts with a comma, so it is
     * appended after the last field.
     */
    private String remoteSignal(String state, String eventId, String endpoints) {
        String signal = "{\"v\":1,\"type\":\"native-direct-signal\",\"state\":\"" + state + "\","
                + "\"from\":\"remote-peer\",\"to\":\"local-peer\",\"fromIncarnationId\":\"remote-inc\","
                + "\"toIncarnationId\":\"local-inc\",\"attemptToken\":\"" + ATTEMPT + "\","
                + "\"generation\":1,\"expiresAt\":" + expiresAt + ",\"eventId\":\"" + eventId + "\","
                + "\"capability\":\"" + CAPABILITY + "\"" + endpoints + "}";
        return "{\"v\":1,\"type\":\"native-direct-remote-signal-v1\",\"token\":\"{token}\","
                + "\"peerId\":\"remote-peer\",\"generation\":1,\"signal\":" + signal + "}";
    }

    /**
     * Builds one UDP host endpoint on port 40000 for the given address.
     */
    private static String endpoints(String address) {
        return ",\"endpoints\":[{\"type\":\"host\",\"address\":\"" + address
                + "\",\"port\":40000,\"transport\":\"udp\"}]";
    }

    /** Sends a start and waits for its STUN resolve and the engine start that follows it. */
    private void startPeer(String from, long generation, String... stunUrls) throws Exception {
        page.send(descriptor(from, generation, stunUrls));
        // When a start is refused for a new peer id, no session may exist, and then there is no
        // resolve to wait for.
        PeerSession session = manager.sessions.get(from);
        Future<?> resolve = session == null ? null : session.resolveFuture;
        if (resolve != null) {
            // The bounded wait makes a hung resolve fail the test instead of blocking it, and
            // Future.get rethrows any failure of the resolve task.
            resolve.get(10, TimeUnit.SECONDS);
        }
        // Idling after the resolve runs whatever was queued on the main looper, including the
        // engine start and the status messages it produces.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the newest peer-status message, skipping any signal or loopback messages that
     * arrived after it; it fails if there is none.
     */
    private JSONObject lastStatus() throws Exception {
        List<JSONObject> messages = page.received();
        for (int index = messages.size() - 1; index >= 0; index--) {
            if ("native-direct-peer-status-v1".equals(messages.get(index).getString("type"))) {
                return messages.get(index);
            }
        }
        throw new AssertionError("no peer status");
    }

    /**
     * Unlike lastStatus, this returns null when no message of the type exists, which tests use to
     * show that one was never sent.
     */
    private JSONObject lastOfType(String type) throws Exception {
        JSONObject found = null;
        for (JSONObject message : page.received()) {
            if (type.equals(message.getString("type"))) found = message;
        }
        return found;
    }

    @Test
    public void startRemoteSignalAndRetireRunAsThePageExpects() throws Exception {
        // A status request on the acknowledged channel is answered with status attested.
        page.send("{\"v\":1,\"type\":\"native-direct-status-request-v1\",\"token\":\"{token}\"}");
        assertEquals("native-direct-status-v1", page.last().getString("type"));
        assertEquals("attested", page.last().getString("status"));

        int before = page.count();
        startPeer("remote-peer", 1, STUN);
        // Of the messages the start produced, the first is the probing status; the shell's own
        // descriptor signal is read separately as the newest signal.
        List<JSONObject> started = page.received().subList(before, page.count());
        assertEquals("probing", started.get(0).getString("status"));
        JSONObject own = lastOfType("native-direct-signal-v1").getJSONObject("signal");
        assertEquals("descriptor", own.getString("state"));
        assertEquals("local-peer", own.getString("from"));
        assertEquals("remote-peer", own.getString("to"));
        assertEquals("192.168.1.20", own.getJSONArray("endpoints").getJSONObject(0).getString("address"));

        before = page.count();
        page.send(remoteSignal("descriptor", "event-2", endpoints("192.168.1.30")));
        List<JSONObject> answered = page.received().subList(before, page.count());
        assertEquals("native-direct-signal-v1", answered.get(0).getString("type"));
        JSONObject selected = answered.get(0).getJSONObject("signal");
        assertEquals("probe-selected", selected.getString("state"));
        assertEquals("192.168.1.30", selected.getJSONArray("endpoints").getJSONObject(1).getString("address"));
        JSONObject loopback = answered.get(1);
        assertEquals("native-direct-loopback-ice-v1", loopback.getString("type"));
        assertEquals("127.0.0.1", loopback.getJSONObject("credentials").getString("address"));
        assertFalse(loopback.getJSONObject("credentials").getString("password").isEmpty());
        assertEquals("192.168.1.30", loopback.getJSONObject("selectedRemoteEndpoint").getString("address"));
        assertEquals("connected", answered.get(answered.size() - 1).getString("status"));

        // Retiring generation 1 removes the only session, so the manager's map ends up empty.
        page.send("{\"v\":1,\"type\":\"native-direct-retire-v1\",\"token\":\"{token}\","
                + "\"peerId\":\"remote-peer\",\"generation\":1}");
        assertTrue(manager.sessions.isEmpty());
        // The engine let the peer go, so it starts again under the same id.
        startPeer("remote-peer", 2, STUN);
        // The new start publishes a descriptor again, now marked generation 2.
        assertEquals("descriptor", lastOfType("native-direct-signal-v1").getJSONObject("signal").getString("state"));
        assertEquals(2, lastOfType("native-direct-signal-v1").getLong("generation"));

        // A late signal of the first generation leaves the restarted peer alone.
        before = page.count();
        // This repeats the earlier generation-1 signal, and it gets no reply.
        page.send(remoteSignal("descriptor", "event-2", endpoints("192.168.1.30")));
        assertEquals(before, page.count());
        assertEquals(2, manager.sessions.get("remote-peer").generation);
    }

    @Test
    public void aDuplicateOrSeventhPeerIsRefused() throws Exception {
        startPeer("remote-peer", 1, STUN);
        // A second start for a peer that already has a session is refused with
        // peer-limit-or-duplicate, and the first session stays.
        startPeer("remote-peer", 1, STUN);
        assertEquals("failed", lastStatus().getString("status"));
        assertEquals("peer-limit-or-duplicate", lastStatus().getString("reason"));
        assertTrue(manager.sessions.containsKey("remote-peer"));

        // Peers 2 to 6 bring the count to six, and a seventh start is refused with the same reason
        // while the count stays at six.
        for (int peer = 2; peer <= 6; peer++) {
            startPeer("peer-" + peer, 1, STUN);
        }
        assertEquals(6, manager.sessions.size());
        startPeer("peer-7", 1, STUN);
        assertEquals("peer-7", lastStatus().getString("peerId"));
        assertEquals("peer-limit-or-duplicate", lastStatus().getString("reason"));
        assertEquals(6, manager.sessions.size());
    }

    @Test
    public void aWrongTokenResetsTheChannelAndAStaleGenerationChangesNothing() throws Exception {
        // The first page's port is kept so the test can show that, once a new page load has
        // happened, it no longer gets any reply.
        Page stale = page;
        shadowOf(activity.webView).getWebViewClient()
                .onPageFinished(activity.webView, "https://app.messenger.example/");
        // The page-finish callback makes the shell post a new handshake, and idling lets that run
        // before Page.of picks the newest port.
        shadowOf(Looper.getMainLooper()).idle();
        page = Page.of(activity.webView, "native-direct-handshake-v1");
        page.send("{\"v\":1,\"type\":\"native-direct-ack-v1\",\"token\":\"{token}\"}");

        // The stale port, still using its old token, gets nothing, while the new port is answered
        // attested.
        stale.send("{\"v\":1,\"type\":\"native-direct-status-request-v1\",\"token\":\"{token}\"}");
        page.send("{\"v\":1,\"type\":\"native-direct-status-request-v1\",\"token\":\"{token}\"}");
        assertEquals(0, stale.count());
        assertEquals("attested", page.last().getString("status"));

        startPeer("remote-peer", 1, STUN);
        int before = page.count();
        // A wrong token gets no answer and drops the whole channel: the correct request after it
        // is also unanswered, the signaling port is null, and the started session is gone.
        page.send("{\"v\":1,\"type\":\"native-direct-status-request-v1\",\"token\":\"not-the-token\"}");
        page.send("{\"v\":1,\"type\":\"native-direct-status-request-v1\",\"token\":\"{token}\"}");
        assertEquals(before, page.count());
        assertNull(manager.signaling.port);
        assertTrue(manager.sessions.isEmpty());
    }

    @Test
    public void stunAndEngineStartFailuresMapToReasons() throws Exception {
        // A loopback STUN host ends with the reason stun-resolution-failed, and a host name
        // containing an underscore ends with stun-config-invalid.
        startPeer("loopback-peer", 1, "stun:127.0.0.1:3478");
        assertEquals("stun-resolution-failed", lastStatus().getString("reason"));
        startPeer("bad-host-peer", 1, "stun:bad_host");
        assertEquals("stun-config-invalid", lastStatus().getString("reason"));

        startPeer("remote-peer", 1, STUN);
        PeerSession session = manager.sessions.get("remote-peer");
        Network network = activity.getSystemService(ConnectivityManager.class).getActiveNetwork();
        String[] hosts = {STUN};
        EngineConfig config = new EngineConfig("remote-peer", "local-peer", "remote-inc", "local-inc",
                ATTEMPT, 1, expiresAt, "event-1", CAPABILITY, hosts);
        // EngineStartTask is run by hand with the manager's current epoch for a peer the engine
        // already runs, and the status reason comes back as duplicate-peer.
        new EngineStartTask(manager, manager.epoch, session, network, config, hosts).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("duplicate-peer", lastStatus().getString("reason"));

        startPeer("other-peer", 1, STUN);
        session = manager.sessions.get("other-peer");
        // Stopping the engine first makes the same hand-run task for other-peer end with
        // engine-closed.
        manager.engine.stop();
        new EngineStartTask(manager, manager.epoch, session, network, config, hosts).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("other-peer", lastStatus().getString("peerId"));
        assertEquals("engine-closed", lastStatus().getString("reason"));
    }

    @Test
    public void aRepeatedDescriptorIsDroppedAndADifferentOneRejectsThePeer() throws Exception {
        startPeer("remote-peer", 1, STUN);
        // The first remote descriptor is accepted, and an exact repeat with the same event id is
        // dropped without any reply.
        page.send(remoteSignal("descriptor", "event-2", endpoints("192.168.1.30")));
        int before = page.count();
        page.send(remoteSignal("descriptor", "event-2", endpoints("192.168.1.30")));
        assertEquals(before, page.count());

        // A different descriptor with a new event id and address fails the peer with
        // invalid-peer-event and removes its session.
        page.send(remoteSignal("descriptor", "event-3", endpoints("192.168.1.31")));
        assertEquals("failed", lastStatus().getString("status"));
        assertEquals("invalid-peer-event", lastStatus().getString("reason"));
        assertTrue(manager.sessions.isEmpty());
    }

    @Test
    public void anAllocationWithoutSelectedEndpointsIsRefused() throws Exception {
        startPeer("remote-peer", 1, STUN);
        String endpoint = "{\"type\":\"host\",\"address\":\"192.168.1.30\",\"port\":40000,\"transport\":\"udp\"}";
        // Calls HostListener.onLoopback directly for the running peer, bypassing the engine. The
        // test expects no loopback ICE message to reach the page, the peer to fail with
        // invalid-peer-event, and its session to be removed.
        new HostListener(manager).onLoopback("remote-peer", 1, "127.0.0.1", 5000, "user", "secret",
                expiresAt, endpoint, endpoint);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(lastOfType("native-direct-loopback-ice-v1"));
        assertEquals("invalid-peer-event", lastStatus().getString("reason"));
        assertTrue(manager.sessions.isEmpty());
    }
}
