/*
 * Stand-in for the host platform's audit trail: the platform stand-ins (store saves, SQL writes,
 * service calls) and the calc-node stand-in record here what reached them, so that the host
 * example can print it after a call. Not part of the platform API.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;

public final class Journal {

    private static final List<String[]> ENTRIES = new ArrayList<>();

    private Journal() {
    }

    /** Records one entry of the given kind, e.g. "save", "sql", "event", "service". */
    public static synchronized void record(String kind, String text) {
        ENTRIES.add(new String[]{kind, text});
    }

    /** The texts recorded under the kind, in order. */
    public static synchronized List<String> entries(String kind) {
        List<String> texts = new ArrayList<>();
        for (String[] entry : ENTRIES) {
            if (entry[0].equals(kind)) {
                texts.add(entry[1]);
            }
        }
        return texts;
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
