/*
 * Stand-in helper for the platform's value handling: the conversions and comparisons that the
 * store, the query filters, DynamicObject and the in-memory DataSet share. Ids, numbers, flags and
 * dates arrive in mixed forms (Long or "1001", Boolean or "1", Date or millis), so every getter
 * and every filter goes through here. Not part of the platform API.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private static final Pattern DAY = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");

    private static final Pattern TIME = Pattern.compile("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");

    private static final Pattern LONG = Pattern.compile("-?\\d{1,18}");

    private Values() {
    }

    /** A referenced object stands for its primary key; a Character for its text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    public static Long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInteger(Object v) {
        Long l = toLong(v);
        return l == null ? null : l.intValue();
    }

    public static BigDecimal toBigDecimal(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        try {
            return s.isEmpty() ? null : new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        return parseDate(v.toString());
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    /** A date for text in the data-file forms yyyy-MM-dd and yyyy-MM-dd HH:mm:ss, else null. */
    public static Date parseDate(String s) {
        String pattern;
        if (DAY.matcher(s).matches()) {
            pattern = "yyyy-MM-dd";
        } else if (TIME.matcher(s).matches()) {
            pattern = "yyyy-MM-dd HH:mm:ss";
        } else {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The index key of an id: numbers and numeric text become Long, other text stays text. */
    public static Object idKey(Object id) {
        id = plain(id);
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && LONG.matcher((String) id).matches()) {
            return Long.valueOf((String) id);
        }
        return id;
    }

    /**
     * Equality as a filter sees it: numbers by value (also against numeric text), flags against
     * "1"/"true", and an empty value equal to null, 0, false or blank text, the defaults an
     * unset field has on the platform.
     */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (isEmpty(a) || isEmpty(b)) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof Date || b instanceof Date) {
            return compare(a, b) == 0;
        }
        if (isNumeric(a) || isNumeric(b)) {
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return toStr(a).equals(toStr(b));
    }

    /** Order for filters and sorting: empty first, then numbers, dates or text by value. */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        // An empty value counts as 0 against a number, the default of a numeric field.
        if (a == null && isNumeric(b)) {
            a = 0L;
        } else if (b == null && isNumeric(a)) {
            b = 0L;
        }
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (isNumeric(a) || isNumeric(b)) {
            BigDecimal x = toBigDecimal(a);
            BigDecimal y = toBigDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(toBoolean(a), toBoolean(b));
        }
        return toStr(a).compareTo(toStr(b));
    }

    private static boolean isNumeric(Object v) {
        return v instanceof Number || v instanceof Date;
    }

    private static boolean isEmpty(Object v) {
        if (v == null) {
            return true;
        }
        if (v instanceof String) {
            return ((String) v).trim().isEmpty();
        }
        if (v instanceof Boolean) {
            return !(Boolean) v;
        }
        if (v instanceof Number) {
            return toBigDecimal(v).signum() == 0;
        }
        return false;
    }
}
