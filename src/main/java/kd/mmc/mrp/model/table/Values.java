/*
 * Converts cell values to the type of their column (Long, Integer, BigDecimal, Boolean, String).
 * Values that cannot be converted are returned unchanged.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Static helpers behind DataTable's row normalizing (convert), RowData's typed getters (as) and
 * ColumnDatas' key ordering (compare).
 */
final class Values {

    private Values() {
    }

    static Object convert(Object v, Class<?> type) {
        // A value already of the column's type, or a column without a type, passes through
        // untouched.
        if (v == null || type == null || type.isInstance(v)) {
            return v;
        }
        try {
            if (type == Long.class) {
                if (v instanceof Number) {
                    return ((Number) v).longValue();
                }
                if (v instanceof Date) {
                    return ((Date) v).getTime();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    // longValueExact throws on a fraction or overflow, so "12.5" stays the String
                    // "12.5" via the catch below; a blank string becomes null.
                    return s.isEmpty() ? null : new BigDecimal(s).longValueExact();
                }
            } else if (type == Integer.class) {
                if (v instanceof Number) {
                    // Unlike the String path, intValue truncates: 3.9 becomes 3.
                    return ((Number) v).intValue();
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    return s.isEmpty() ? null : new BigDecimal(s).intValueExact();
                }
            } else if (type == BigDecimal.class) {
                if (v instanceof Number || v instanceof String) {
                    String s = v.toString().trim();
                    // Going through the text keeps a Double 0.1 as 0.1 rather than its binary
                    // expansion; "NaN" throws and is kept as it is.
                    return s.isEmpty() ? null : new BigDecimal(s);
                }
            } else if (type == Boolean.class) {
                if (v instanceof Number) {
                    // Nonzero means true after truncation, so 0.5 gives false.
                    return ((Number) v).intValue() != 0;
                }
                if (v instanceof String) {
                    String s = ((String) v).trim();
                    if ("true".equalsIgnoreCase(s) || "1".equals(s)) {
                        return Boolean.TRUE;
                    }
                    if ("false".equalsIgnoreCase(s) || "0".equals(s) || s.isEmpty()) {
                        return Boolean.FALSE;
                    }
                }
            } else if (type == String.class) {
                return v.toString();
            }
        } catch (RuntimeException e) {
            // not convertible: keep the value as it is
        }
        return v;
    }

    /** the value converted to type, or null when it is null or not convertible */
    @SuppressWarnings("unchecked")
    static <T> T as(Object v, Class<T> type) {
        Object c = convert(v, type);
        // A value convert leaves unchanged is of the wrong type, so e.g. "abc" asked as Integer
        // gives null.
        return type.isInstance(c) ? (T) c : null;
    }

    /** orders cell values: numbers by value, same-type comparables naturally, others by type and text */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Comparing decimals makes Integer 2, Long 2 and BigDecimal 2.0 equal, so
            // ColumnDatas.get finds rows whatever number type the key has.
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        // Mixed types order by class name first, which gives the TreeMap a consistent order.
        int c = a.getClass().getName().compareTo(b.getClass().getName());
        return c != 0 ? c : String.valueOf(a).compareTo(String.valueOf(b));
    }
}
