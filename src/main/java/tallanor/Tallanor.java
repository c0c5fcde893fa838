package tallanor;

import go.Seq;

public abstract class Tallanor {
    private Tallanor() {
    }

    private static native void _init();

    public static native MobileEngine newMobileEngine();

    /**
     * Calling this runs the static block below if it has not run yet.
     */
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
        public native void onLoopback(String labelHash, long version, String mode, long ipv6, String primaryIP, String secondaryIP, long localPort, String nat, String decision);

        @Override
        public native void onSignal(String labelHash, long version, String encodedSignal);

        @Override
        public native void onStatus(String labelHash, long version, String state, String detail);
    }

    static {
        // Seq is initialized first so its runtime is ready before _init sets up this package.
        Seq.touch();
        _init();
    }
}
