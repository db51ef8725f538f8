// Stand-in for a result-delivering host: b.k(code, result) records a result under its code.
package e0;

import java.io.Serializable;
import java.util.HashMap;

public class a_2 {
    public final Results b = new Results();

    public static final class Results {
        public final HashMap<Integer, Serializable> values = new HashMap<>();

        public final void k(int code, Serializable result) {
            values.put(code, result);
        }
    }
}
