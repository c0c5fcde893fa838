// Stand-in for the gomobile runtime's Java half (go.Seq), which ships with the engine's native
// library and can't be had here. It keeps the reference counts that the binding's proxies report.
package go;

import java.util.HashMap;

public final class Seq {
    /** A Java object that stands for a Go object under a reference number. */
    public interface Proxy {
        int incRefnum();
    }

    private static final HashMap<Integer, Integer> refCounts = new HashMap<>();

    private Seq() {
    }

    /** Loading this class is the runtime's setup; nothing else is needed. */
    public static void touch() {
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        refCounts.putIfAbsent(refnum, 1);
    }

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        refCounts.merge(refnum, 1, Integer::sum);
    }
}
