package util;

/**
 * String helpers for building file names and script calls.
 */
public final class FileNameUtils {

    private FileNameUtils() {
    }

    /**
     * Joins the parts in order; a null part is written as "null", as string concatenation would.
     */
    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }
}
