/*
 * Stand-in for the platform's ResManager: the host has no translations, so a text resource is
 * its given default text. Callers format the result themselves; only when format arguments are
 * passed are they applied here.
 */
package kd.bos.dataentity.resource;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
