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
        this.refnum = __NewMobileEngine();
        // Registers this proxy with Seq under the Go reference number it wraps.
        Seq.trackGoRef(this.refnum, this);
    }

    public MobileEngine(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    private static native int __NewMobileEngine();

    public native void acceptRemoteSignal(String labelHash, long version, String encodedSignal);

    public native boolean isAvailable();

    public native void retire(String labelHash, long version);

    public native void start(String arg0, String arg1, String arg2, String arg3, String arg4, String arg5, String arg6, String arg7, long arg8, long arg9, String arg10);

    public native void stop();

    public native void setListener(Listener listener);

    public native void setPortMappingHints(String first, String second);

    @Override  // java.lang.Object
    public boolean equals(Object other) {
        if (other == null || !(other instanceof MobileEngine)) {
            return false;
        }
        return true;
    }

    @Override  // java.lang.Object
    public int hashCode() {
        // The hash of an empty array is 1, so every engine hashes to 1, which matches equals
        // treating all engines as equal.
        return Arrays.hashCode(new Object[0]);
    }

    @Override  // go.Seq.Proxy
    public final int incRefnum() {
        Seq.incGoRef(this.refnum, this);
        return this.refnum;
    }

    @Override  // java.lang.Object
    public String toString() {
        return "MobileEngine{}";
    }
}
