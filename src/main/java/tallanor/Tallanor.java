/*
 * Static entry point for the native library: its static block prepares Seq and then runs native
 * _init, and touch() is an empty method that other classes call only to make that block run first.
 * newMobileEngine obtains an engine through native code, and proxyListener is a Listener whose
 * callbacks are native calls on an object identified by refnum.
 */
package tallanor;

import go.Seq;

public abstract class Tallanor {
    private Tallanor() {
    }

    private static native void _init();

    public static native MobileEngine newMobileEngine();

    public static void touch() {
    }

    public static final class proxyListener implements Seq.Proxy, Listener {
        private final int refnum;

        public proxyListener(int refnum) {
            this.refnum = refnum;
            Seq.trackGoRef(refnum, this);
        }

        @Override
        public final int incRefnum() {
            Seq.incGoRef(refnum, this);
            return refnum;
        }

        @Override
        public native void onLoopback(String peerId, long generation, String address, long port, String username, String password, long expiresAt, String advertisedLocalEndpointJSON, String selectedRemoteEndpointJSON);

        @Override
        public native void onSignal(String peerId, long generation, String signalJSON);

        @Override
        public native void onStatus(String peerId, long generation, String status, String reason);
    }

    static {
        // Seq is loaded before _init so that native setup can use it.
        Seq.touch();
        _init();
    }
}
