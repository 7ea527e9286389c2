/*
 * Stand-in for the platform's DataSet implementation: rows held in memory behind a cursor. Every
 * stand-in that returns a DataSet (the store's queries, AlgoX results) builds one of these.
 * Derived sets (select, orderBy, distinct, union, splitByGroup) take the rows not yet read and
 * leave this set's cursor where it is.
 */
package kd.bos.algo.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.Values;

public class MemDataSet implements DataSet {

    private static final Pattern CAST = Pattern.compile(
            "(?i)cast\\s*\\(\\s*(\\S+)\\s+as\\s+(\\w+)\\s*\\)(?:\\s+(?:as\\s+)?(\\S+))?");

    private static final Pattern ITEM = Pattern.compile("(?i)(\\S+)(?:\\s+(?:as\\s+)?(\\S+))?");

    private final RowMeta meta;

    private final List<Object[]> rows;

    private int pos;

    public MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public synchronized boolean hasNext() {
        return pos < rows.size();
    }

    @Override
    public synchronized Row next() {
        if (pos >= rows.size()) {
            throw new NoSuchElementException();
        }
        return new MemRow(meta, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public synchronized boolean isEmpty() {
        return pos >= rows.size();
    }

    @Override
    public void close() {
        synchronized (this) {
            pos = rows.size();
        }
    }

    private synchronized List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    @Override
    public DataSet select(String exprs) {
        List<Object[]> src = remaining();
        List<String> items = splitTopLevel(exprs);
        Field[] fields = new Field[items.size()];
        int[] from = new int[items.size()];
        String[] casts = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            String item = items.get(i).trim();
            Matcher m = CAST.matcher(item);
            String col;
            String alias;
            if (m.matches()) {
                col = m.group(1);
                casts[i] = m.group(2);
                alias = m.group(3) == null ? col : m.group(3);
            } else {
                m = ITEM.matcher(item);
                if (!m.matches()) {
                    throw new IllegalArgumentException("bad select item: " + item);
                }
                col = m.group(1);
                alias = m.group(2) == null ? col : m.group(2);
            }
            from[i] = meta.getFieldIndex(col);
            DataType type = casts[i] == null ? meta.getFields()[from[i]].getDataType() : castType(casts[i]);
            fields[i] = new Field(alias, type);
        }
        List<Object[]> out = new ArrayList<>(src.size());
        for (Object[] row : src) {
            Object[] r = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                r[i] = casts[i] == null ? row[from[i]] : cast(row[from[i]], casts[i]);
            }
            out.add(r);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet orderBy(String[] exprs) {
        List<Object[]> out = remaining();
        Comparator<Object[]> order = null;
        for (String expr : exprs) {
            String[] parts = expr.trim().split("\\s+");
            int idx = meta.getFieldIndex(parts[0]);
            Comparator<Object[]> c = (a, b) -> Values.compare(a[idx], b[idx]);
            if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                c = c.reversed();
            }
            order = order == null ? c : order.thenComparing(c);
        }
        if (order != null) {
            out.sort(order);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet distinct() {
        LinkedHashSet<List<Object>> seen = new LinkedHashSet<>();
        for (Object[] row : remaining()) {
            seen.add(Arrays.asList(row));
        }
        List<Object[]> out = new ArrayList<>(seen.size());
        for (List<Object> row : seen) {
            out.add(row.toArray());
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        List<Object[]> out = remaining();
        for (Row row : other) {
            Object[] r = new Object[meta.getFields().length];
            for (int i = 0; i < r.length; i++) {
                r[i] = row.get(i);
            }
            out.add(r);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet[] splitByGroup(String[] fields) {
        int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = meta.getFieldIndex(fields[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] row : remaining()) {
            List<Object> key = new ArrayList<>(idx.length);
            for (int i : idx) {
                key.add(row[i]);
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        List<DataSet> parts = new ArrayList<>(groups.size());
        for (List<Object[]> part : groups.values()) {
            parts.add(new MemDataSet(meta, part));
        }
        return parts.toArray(new DataSet[0]);
    }

    /** Splits a select list on the commas outside parentheses. */
    private static List<String> splitTopLevel(String exprs) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder sb = new StringBuilder();
        for (char c : exprs.toCharArray()) {
            if (c == ',' && depth == 0) {
                items.add(sb.toString());
                sb.setLength(0);
                continue;
            }
            depth += c == '(' ? 1 : c == ')' ? -1 : 0;
            sb.append(c);
        }
        if (sb.toString().trim().length() > 0) {
            items.add(sb.toString());
        }
        return items;
    }

    private static DataType castType(String type) {
        switch (type.toLowerCase()) {
            case "integer":
            case "int":
                return DataType.IntegerType;
            case "long":
                return DataType.LongType;
            case "bigdecimal":
            case "decimal":
                return DataType.BigDecimalType;
            case "boolean":
                return DataType.BooleanType;
            case "date":
                return DataType.DateType;
            default:
                return DataType.StringType;
        }
    }

    private static Object cast(Object v, String type) {
        DataType t = castType(type);
        if (t == DataType.IntegerType) {
            return Values.toInteger(v);
        }
        if (t == DataType.LongType) {
            return Values.toLong(v);
        }
        if (t == DataType.BigDecimalType) {
            return Values.toBigDecimal(v);
        }
        if (t == DataType.BooleanType) {
            return v == null ? null : Values.toBoolean(v);
        }
        if (t == DataType.DateType) {
            return Values.toDate(v);
        }
        return Values.toStr(v);
    }

    /** One row of a MemDataSet. */
    public static class MemRow implements Row {

        private final RowMeta meta;

        private final Object[] values;

        public MemRow(RowMeta meta, Object[] values) {
            this.meta = meta;
            this.values = values;
        }

        @Override
        public Object get(String field) {
            return values[meta.getFieldIndex(field)];
        }

        @Override
        public Object get(int index) {
            return values[index];
        }

        @Override
        public Long getLong(String field) {
            Long v = Values.toLong(get(field));
            return v == null ? 0L : v;
        }

        @Override
        public Long getLong(int index) {
            Long v = Values.toLong(get(index));
            return v == null ? 0L : v;
        }

        @Override
        public Integer getInteger(String field) {
            Integer v = Values.toInteger(get(field));
            return v == null ? 0 : v;
        }

        @Override
        public String getString(String field) {
            return Values.toStr(get(field));
        }

        @Override
        public BigDecimal getBigDecimal(String field) {
            BigDecimal v = Values.toBigDecimal(get(field));
            return v == null ? BigDecimal.ZERO : v;
        }

        @Override
        public Date getDate(String field) {
            return Values.toDate(get(field));
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }
}
