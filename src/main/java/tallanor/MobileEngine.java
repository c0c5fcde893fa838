/*
 * Java handle for a native engine object that is known only by an integer refnum; every operation
 * after construction is a native call on that object. The static block runs the library's native
 * setup first, and each constructor registers the refnum with Seq's reference tracking before the
 * handle is used.
 */
package tallanor;

import go.Seq;

import java.util.Arrays;

public final class MobileEngine implements Seq.Proxy {
    private final int refnum;

    static {
        // Forces Tallanor's static block to run, so native setup happens before any method
        // here.
        Tallanor.touch();
    }

    public MobileEngine() {
        // Allocates a new native engine and keeps the refnum it returns.
        this.refnum = __NewMobileEngine();
        Seq.trackGoRef(this.refnum, this);
    }

    public MobileEngine(int refnum) {
        // Wraps an existing refnum instead of allocating a new engine.
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewMobileEngine();

    public native void acceptRemoteSignal(String peerId, long generation, String signalJSON);

    public native boolean isAvailable();

    public native void retire(String peerId, long generation);

    public native void start(String peerId, String from, String to, String fromIncarnationId, String toIncarnationId, String attemptToken, String eventId, String capability, long generation, long expiresAt, String stunUrlsJSON);

    public native void stop();

    public native void setListener(Listener listener);

    public native void setPortMappingHints(String gateway, String localAddress);

    @Override
    public boolean equals(Object other) {
        // Only the type is checked, so any two MobileEngine instances compare equal.
        if (other == null || !(other instanceof MobileEngine)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode of an empty array is always 1, so every instance shares one hash,
        // consistent with equals.
        return Arrays.hashCode(new Object[0]);
    }

    @Override
    public final int incRefnum() {
        // Raises the tracked reference count before the refnum is handed out.
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override
    public String toString() {
        return "MobileEngine{}";
    }
}
