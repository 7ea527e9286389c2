/*
 * Stand-in for the platform's AlgoX row: positional values.
 */
package kd.bos.algox;

public class RowX {

    private final Object[] values;

    public RowX(Object[] values) {
        this.values = values;
    }

    public Long getLong(int index) {
        Object v = values[index];
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
    }

    /** An unset value reads as false. */
    public Boolean getBoolean(int index) {
        Object v = values[index];
        if (v == null || v instanceof Boolean) {
            return v != null && (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    Object[] values() {
        return values;
    }
}
