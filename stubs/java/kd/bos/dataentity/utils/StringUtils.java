/*
 * Stand-in for the platform's StringUtils: blank tests on text.
 */
package kd.bos.dataentity.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /** True for null, "" or whitespace only. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }
}
