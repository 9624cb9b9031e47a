// Stand-in for gomobile's Java runtime (go.Seq), which ships with the Go engine's native library
// and is not here. It has only the members that rendavia.Rendavia calls; it loads no native code
// and keeps the Go reference counts in a map, as the runtime's Java side would.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    private Seq() {}

    /** A Java handle of an object that lives on the Go side. */
    public interface Proxy {
        int incRefnum();
    }

    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    /** Forces this class's setup; there is none without the native library. */
    public static void touch() {}

    public static synchronized void incGoRef(int refnum, Proxy proxy) {
        goRefs.merge(refnum, 1, Integer::sum);
    }

    public static synchronized void trackGoRef(int refnum, Proxy proxy) {
        goRefs.putIfAbsent(refnum, 0);
    }
}
