// Stand-in for FileProvider's path strategy: a the authority, b the roots by name from the
// provider's paths xml.
package C;

import java.io.File;
import java.util.HashMap;

public final class h_2 {
    public final String a;
    public final HashMap<String, File> b = new HashMap<>();

    public h_2(String authority) {
        a = authority;
    }

    /** True when path is root itself or lies under it. */
    public static boolean a(String path, String root) {
        if (path.equals(root)) return true;
        String prefix = root.endsWith("/") ? root : root + "/";
        return path.startsWith(prefix);
    }
}
