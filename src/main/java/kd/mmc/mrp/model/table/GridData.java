/*
 * The raw rows of a data table (each row an Object[] indexed by the table's column map). A change
 * counter tells the table when its column indexes must be rebuilt.
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GridData {

    private final Grid datas = new Grid(this);
    private volatile int version;

    public Grid getDatas() {
        return datas;
    }

    int getVersion() {
        return version;
    }

    /** records that a row or cell changed */
    void touch() {
        version++;
    }

    /** The row store: live Object[] rows. */
    public static class Grid implements Iterable<Object[]> {

        private final GridData owner;
        private final List<Object[]> rows = new ArrayList<>();

        Grid(GridData owner) {
            this.owner = owner;
        }

        public boolean isEmpty() {
            return rows.isEmpty();
        }

        public int size() {
            return rows.size();
        }

        /** the live row array */
        public Object[] get(int rowIdx) {
            return rows.get(rowIdx);
        }

        public void updateValue(int rowIdx, int colIdx, Object value) {
            rows.get(rowIdx)[colIdx] = value;
            owner.touch();
        }

        @Override
        public Iterator<Object[]> iterator() {
            return rows.iterator();
        }

        synchronized int add(Object[] row) {
            rows.add(row);
            owner.touch();
            return rows.size() - 1;
        }

        synchronized void clear() {
            rows.clear();
            owner.touch();
        }
    }
}
