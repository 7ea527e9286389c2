/*
 * An index over one column of a table: each distinct value with the row indexes holding it, in
 * row order. Rows without a value are kept under null, which comes first in ascending and last in
 * descending order. It is a snapshot: later changes to the table are not seen.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ColumnDatas {

    private final TreeMap<Object, List<Integer>> values = new TreeMap<>(Values::compare);
    private final List<Integer> nullRows = new ArrayList<>();

    void add(Object value, int rowIdx) {
        if (value == null) {
            nullRows.add(rowIdx);
            return;
        }
        Object key = value instanceof Comparable ? value : String.valueOf(value);
        values.computeIfAbsent(key, k -> new ArrayList<>()).add(rowIdx);
    }

    /** row indexes holding the value (numbers match by value); empty when none */
    public List<Integer> get(Object value) {
        List<Integer> rows = value == null ? nullRows : values.get(value);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** distinct values, smallest first */
    public Iterator<Comparable<?>> ascendingIterator() {
        List<Comparable<?>> keys = new ArrayList<>(values.size() + 1);
        if (!nullRows.isEmpty()) {
            keys.add(null);
        }
        addKeys(keys, values);
        return keys.iterator();
    }

    /** distinct values, largest first */
    public Iterator<Comparable<?>> descendingIterator() {
        List<Comparable<?>> keys = new ArrayList<>(values.size() + 1);
        addKeys(keys, values.descendingMap());
        if (!nullRows.isEmpty()) {
            keys.add(null);
        }
        return keys.iterator();
    }

    private static void addKeys(List<Comparable<?>> keys, Map<Object, List<Integer>> map) {
        for (Object k : map.keySet()) {
            keys.add((Comparable<?>) k);
        }
    }
}
