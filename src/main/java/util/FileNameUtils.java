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
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }
}
