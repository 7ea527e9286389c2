/*
 * Stand-in for the platform's RowMeta: the columns of a DataSet in order, found by name (an
 * exact name first, then ignoring case).
 */
package kd.bos.algo;

import java.io.Serializable;

public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
    }

    public Field[] getFields() {
        return fields.clone();
    }

    /** The 0-based index of the column; throws when there is none. */
    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    /** The 0-based index of the column, or -1 when missing and throwIfMissing is false. */
    public int getFieldIndex(String name, boolean throwIfMissing) {
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equals(name)) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        if (throwIfMissing) {
            throw new IllegalArgumentException("no field " + name + " in " + java.util.Arrays.toString(fields));
        }
        return -1;
    }
}
