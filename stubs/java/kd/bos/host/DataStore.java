/*
 * Stand-in for the platform's data store (the host example's database): entities by name, held
 * in memory, behind the platform's query and save helpers. It loads the data file
 * (stubs/data/demo.json), keeps a global id index so that a reference field holding an id and a
 * dotted path such as "createorg.number" follow it, and answers queries: every select item or
 * filter path that passes through an entry collection gives one row per entry row (a record
 * without entry rows gives one row with empty entry values), "a.b alias" / "a.b as alias" names
 * a column, and all filters are ANDed. Saves assign missing ids, insert or update by id and are
 * recorded in the Journal. Records handed out are copies; the stored ones are never changed in
 * place, so readers need no lock. All operations synchronize on the store.
 *
 * Data file: {"metadata": {"<entity>": {"name": ..., "fields": {...}, "entries": {...}}},
 *             "entities": {"<entity>": [{"id": 1001, "createorg": 101, "entryentity": [{"id": 5001, ...}]}]}}
 * Ids are unique across all entities (numbers, or text where the data has text ids). JSON
 * integers become Long, decimals BigDecimal, text in the form yyyy-MM-dd or yyyy-MM-dd HH:mm:ss
 * a Date; an array of objects is an entry collection (multi-base data: [{"fbasedataid": id}]).
 * A record or entry row without an id gets one from ID.genLongId(). For each loaded record of the
 * entities whose tables the given SQL reads and updates (order pool bills, the after-detail heads),
 * the loader puts that table's row into the database (SQL_ROWS), as the platform's store and
 * database hold the same rows.
 */
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public final class DataStore {

    private static final Object LOCK = new Object();

    /** Records by entity name, each table keyed by id in insertion order. */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new LinkedHashMap<>();

    /** Every stored record and entry row with an id, by id. */
    private static final Map<Object, DynamicObject> INDEX = new HashMap<>();

    private static final Map<String, JSONObject> METADATA = new HashMap<>();

    /** Entity -> the statement putting in the database row of a loaded record, and the fields it takes. */
    private static final Map<String, String[]> SQL_ROWS = Map.of(
            "mps_orderpoolmodel", new String[]{"MERGE INTO t_mps_orderpoolmodel (fid) KEY (fid) VALUES (?)", "id"},
            "mrp_materialdetail_after", new String[]{
                "MERGE INTO t_mrp_materialdetailaf (fid, fbillno) KEY (fid) VALUES (?, ?)", "id", "billno"});

    /** Binding of an entry collection without rows: its values read as empty. */
    private static final DynamicObject NO_ROW = new DynamicObject("");

    private DataStore() {
    }

    // ---- loading ----

    /** Adds the entities and metadata of a data file (format above) to the store. */
    public static void load(InputStream in) {
        String text;
        try {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        synchronized (LOCK) {
            JSONObject metadata = root.getJSONObject("metadata");
            if (metadata != null) {
                for (String entity : metadata.keySet()) {
                    METADATA.put(entity, metadata.getJSONObject(entity));
                }
            }
            JSONObject entities = root.getJSONObject("entities");
            if (entities != null) {
                for (String entity : entities.keySet()) {
                    JSONArray records = entities.getJSONArray(entity);
                    for (int i = 0; i < records.size(); i++) {
                        DynamicObject obj = toObject(entity, records.getJSONObject(i));
                        assignIds(obj);
                        put(entity, obj);
                        putSqlRow(entity, obj);
                    }
                }
            }
        }
    }

    /** Loads stubs/data/demo.json from the working directory, else the resource data/demo.json. */
    public static void loadDefault() {
        Path file = Paths.get("stubs", "data", "demo.json");
        try (InputStream in = Files.exists(file) ? Files.newInputStream(file)
                : DataStore.class.getClassLoader().getResourceAsStream("data/demo.json")) {
            if (in == null) {
                throw new IllegalStateException("no demo data: neither stubs/data/demo.json nor resource data/demo.json");
            }
            load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            TABLES.clear();
            INDEX.clear();
            METADATA.clear();
        }
    }

    /** The "metadata" section of the data file for the entity, or null. */
    public static JSONObject getMetadata(String entity) {
        synchronized (LOCK) {
            return METADATA.get(entity);
        }
    }

    // ---- reading ----

    /** The stored record or entry row with this id, for reading only; null when unknown. */
    public static DynamicObject lookup(Object id) {
        Object key = Values.idKey(id);
        if (key == null) {
            return null;
        }
        synchronized (LOCK) {
            return INDEX.get(key);
        }
    }

    /** A copy of the record or entry row with this id, or null. */
    public static DynamicObject findById(Object id) {
        DynamicObject obj = lookup(id);
        return obj == null ? null : obj.copy(false);
    }

    /** A copy of the entity's record with this primary key, or null. */
    public static DynamicObject loadSingle(Object pk, String entity) {
        synchronized (LOCK) {
            LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
            DynamicObject obj = table == null ? null : table.get(Values.idKey(pk));
            return obj == null ? null : obj.copy(false);
        }
    }

    /** Copies of the entity's records that have at least one row matching all filters. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> out = new ArrayList<>();
        synchronized (LOCK) {
            for (DynamicObject head : matchingHeads(entity, filters)) {
                out.add(head.copy(false));
            }
        }
        return out;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        synchronized (LOCK) {
            return !matchingHeads(entity, filters).isEmpty();
        }
    }

    /** The query rows as objects of the entity whose properties are the column names. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        List<String[]> items = parseSelect(selectFields);
        DynamicObjectCollection out = new DynamicObjectCollection(entity);
        for (Object[] row : select(entity, items, filters, null, -1)) {
            DynamicObject obj = new DynamicObject(entity);
            for (int i = 0; i < items.size(); i++) {
                obj.set(items.get(i)[1], row[i]);
            }
            out.add(obj);
        }
        return out;
    }

    /** The query rows as a DataSet; orderBy ("col [desc], ...") and top (> 0) are optional. */
    public static DataSet queryDataSet(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        List<String[]> items = parseSelect(selectFields);
        List<Object[]> rows = select(entity, items, filters, orderBy, top);
        Field[] fields = new Field[items.size()];
        for (int i = 0; i < fields.length; i++) {
            Object sample = null;
            for (Object[] row : rows) {
                if (row[i] != null) {
                    sample = row[i];
                    break;
                }
            }
            fields[i] = new Field(items.get(i)[1], DataType.of(sample));
        }
        return new MemDataSet(new RowMeta(fields), rows);
    }

    // ---- writing ----

    /** Inserts or updates (by id) a copy of the record, giving it and its entry rows missing ids. */
    public static void save(DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = obj.copy(true);
        synchronized (LOCK) {
            put(copy.getEntityName(), copy);
        }
        Journal.record("save", summary(copy));
    }

    /** Deletes the entity's records that match the filters; returns how many. */
    public static int delete(String entity, QFilter[] filters) {
        List<DynamicObject> removed;
        synchronized (LOCK) {
            removed = matchingHeads(entity, filters);
            for (DynamicObject head : removed) {
                TABLES.get(entity).remove(Values.idKey(head.getPkValue()));
                unindex(head);
            }
        }
        for (DynamicObject head : removed) {
            Journal.record("save", "delete " + entity + " " + head.getPkValue());
        }
        return removed.size();
    }

    /**
     * The next number of the code rule stored for the entity (bos_coderule with bizobject = entity):
     * prefix + seq+1 zero-padded to length, the rule keeping the new seq; "" without a rule.
     */
    public static String nextNumber(String entity) {
        synchronized (LOCK) {
            LinkedHashMap<Object, DynamicObject> rules = TABLES.get("bos_coderule");
            if (rules == null) {
                return "";
            }
            for (DynamicObject rule : rules.values()) {
                if (Values.same(rule.get("bizobject"), entity) && entity != null && !entity.isEmpty()) {
                    long seq = rule.getLong("seq") + 1;
                    DynamicObject updated = rule.copy(false);
                    updated.set("seq", seq);
                    put("bos_coderule", updated);
                    String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
                    return prefix + String.format("%0" + Math.max(1, rule.getInt("length")) + "d", seq);
                }
            }
            return "";
        }
    }

    // ---- internals ----

    /** Stores the record, merging its properties over a stored one with the same id. */
    private static void put(String entity, DynamicObject obj) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>());
        Object key = Values.idKey(obj.getPkValue());
        DynamicObject old = table.get(key);
        DynamicObject stored = obj;
        if (old != null) {
            stored = old.copy(false);
            for (String prop : obj.getPropertyNames()) {
                stored.set(prop, obj.get(prop));
            }
            unindex(old);
        }
        table.put(key, stored);
        index(stored);
    }

    private static void putSqlRow(String entity, DynamicObject obj) {
        String[] row = SQL_ROWS.get(entity);
        if (row == null) {
            return;
        }
        try (Connection conn = DB.connect(); PreparedStatement ps = conn.prepareStatement(row[0])) {
            for (int i = 1; i < row.length; i++) {
                ps.setObject(i, obj.get(row[i]));
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void index(DynamicObject obj) {
        Object key = Values.idKey(obj.getPkValue());
        if (key != null) {
            // A record saved with another entity's id (a copied pk) does not take over the id.
            INDEX.putIfAbsent(key, obj);
        }
        forEachEntryRow(obj, DataStore::index);
    }

    private static void unindex(DynamicObject obj) {
        Object key = Values.idKey(obj.getPkValue());
        if (key != null) {
            INDEX.remove(key, obj);
        }
        forEachEntryRow(obj, DataStore::unindex);
    }

    private static void forEachEntryRow(DynamicObject obj, java.util.function.Consumer<DynamicObject> action) {
        for (String prop : obj.getPropertyNames()) {
            Object v = obj.get(prop);
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    action.accept(row);
                }
            }
        }
    }

    /** Gives the record and its entry rows (at every level) a new id where they have none. */
    private static void assignIds(DynamicObject obj) {
        Object pk = obj.getPkValue();
        if (pk == null || "".equals(Values.toStr(pk).trim()) || Values.same(pk, 0L)) {
            obj.set("id", ID.genLongId());
        }
        forEachEntryRow(obj, DataStore::assignIds);
    }

    private static List<DynamicObject> matchingHeads(String entity, QFilter[] filters) {
        List<DynamicObject> heads = new ArrayList<>();
        forEachRow(entity, new ArrayList<>(), filters, (head, binding) -> {
            if (heads.isEmpty() || heads.get(heads.size() - 1) != head) {
                heads.add(head);
            }
        });
        return heads;
    }

    private static List<Object[]> select(String entity, List<String[]> items, QFilter[] filters, String orderBy, int top) {
        List<String> paths = new ArrayList<>();
        for (String[] item : items) {
            paths.add(item[0]);
        }
        List<Object[]> rows = new ArrayList<>();
        synchronized (LOCK) {
            forEachRow(entity, paths, filters, (head, binding) -> {
                Object[] row = new Object[paths.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = Values.plain(walk(head, paths.get(i), binding, null));
                }
                rows.add(row);
            });
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            for (String part : reversed(orderBy.split(","))) {
                String[] words = part.trim().split("\\s+");
                int idx = columnIndex(items, words[0]);
                boolean desc = words.length > 1 && "desc".equalsIgnoreCase(words[1]);
                if (idx >= 0) {
                    rows.sort((a, b) -> desc ? Values.compare(b[idx], a[idx]) : Values.compare(a[idx], b[idx]));
                }
            }
        }
        return top > 0 && rows.size() > top ? new ArrayList<>(rows.subList(0, top)) : rows;
    }

    private static List<String> reversed(String[] parts) {
        List<String> list = new ArrayList<>();
        for (int i = parts.length - 1; i >= 0; i--) {
            list.add(parts[i]);
        }
        return list;
    }

    private static int columnIndex(List<String[]> items, String name) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i)[1].equalsIgnoreCase(name) || items.get(i)[0].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Calls back once per result row of the entity: per record, every combination of the entry rows
     * that the paths (and the filters' paths) pass through, kept when all filters match.
     */
    private static void forEachRow(String entity, List<String> paths, QFilter[] filters,
                                   BiConsumer<DynamicObject, Map<String, DynamicObject>> action) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            return;
        }
        List<String> allPaths = new ArrayList<>(paths);
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null) {
                    allPaths.addAll(filter.getProperties());
                }
            }
        }
        for (DynamicObject head : table.values()) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            expand(head, allPaths, new HashMap<>(), bindings);
            for (Map<String, DynamicObject> binding : bindings) {
                if (matches(head, binding, filters)) {
                    action.accept(head, binding);
                }
            }
        }
    }

    private static boolean matches(DynamicObject head, Map<String, DynamicObject> binding, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter filter : filters) {
            if (filter != null && !filter.test(path -> Values.plain(walk(head, path, binding, null)))) {
                return false;
            }
        }
        return true;
    }

    /** Binds, one after another, each entry collection a path passes through to each of its rows. */
    private static void expand(DynamicObject head, List<String> paths, Map<String, DynamicObject> binding,
                               List<Map<String, DynamicObject>> out) {
        for (String path : paths) {
            String[] unbound = new String[1];
            Object v = walk(head, path, binding, unbound);
            if (unbound[0] != null) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                if (rows.isEmpty()) {
                    Map<String, DynamicObject> next = new HashMap<>(binding);
                    next.put(unbound[0], NO_ROW);
                    expand(head, paths, next, out);
                }
                for (DynamicObject row : rows) {
                    Map<String, DynamicObject> next = new HashMap<>(binding);
                    next.put(unbound[0], row);
                    expand(head, paths, next, out);
                }
                return;
            }
        }
        out.add(binding);
    }

    /**
     * Follows a dotted path from the record: bound entry collections give their bound row,
     * references are looked up by id. On an unbound collection the path prefix goes to unbound[0]
     * and the collection is returned.
     */
    private static Object walk(DynamicObject head, String path, Map<String, DynamicObject> binding, String[] unbound) {
        Object cur = head;
        String[] segs = path.split("\\.", -1);
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length; i++) {
            DynamicObject obj = cur instanceof DynamicObject ? (DynamicObject) cur : cur == null ? null : INDEX.get(Values.idKey(cur));
            if (obj == null || obj == NO_ROW) {
                // An unknown reference still knows its own id.
                return i == segs.length - 1 && "id".equals(segs[i]) && !(cur instanceof DynamicObject) ? cur : null;
            }
            if (i > 0) {
                prefix.append('.');
            }
            prefix.append(segs[i]);
            String key = prefix.toString();
            if (binding.containsKey(key)) {
                cur = binding.get(key);
                continue;
            }
            cur = obj.get(segs[i]);
            if (cur instanceof DynamicObjectCollection) {
                if (unbound != null) {
                    unbound[0] = key;
                }
                return cur;
            }
        }
        return cur == NO_ROW ? null : cur;
    }

    /** Select items as {path, column name}: "path", "path alias" or "path as alias". */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String item : selectFields.split(",")) {
            String[] words = item.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String alias = words.length >= 3 && "as".equalsIgnoreCase(words[1]) ? words[2]
                    : words.length >= 2 ? words[words.length - 1] : words[0];
            items.add(new String[]{words[0], alias});
        }
        return items;
    }

    private static DynamicObject toObject(String name, JSONObject json) {
        DynamicObject obj = new DynamicObject(name);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), toValue(e.getKey(), e.getValue()));
        }
        return obj;
    }

    /** JSON to store values: integers Long, decimals BigDecimal, date text Date, arrays of objects entries. */
    private static Object toValue(String key, Object v) {
        if (v instanceof JSONObject) {
            return toObject(key, (JSONObject) v);
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            boolean objects = true;
            for (Object item : array) {
                objects &= item instanceof JSONObject;
            }
            if (objects) {
                DynamicObjectCollection rows = new DynamicObjectCollection(key);
                for (Object item : array) {
                    rows.add(toObject(key, (JSONObject) item));
                }
                return rows;
            }
            List<Object> list = new ArrayList<>();
            for (Object item : array) {
                list.add(toValue(key, item));
            }
            return list;
        }
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof String) {
            Object date = Values.parseDate((String) v);
            return date != null ? date : v;
        }
        return v;
    }

    /** "entity id f=v, ..., entry[n]" with the first scalar fields, for the Journal. */
    private static String summary(DynamicObject obj) {
        StringBuilder sb = new StringBuilder(obj.getEntityName()).append(' ').append(obj.getPkValue());
        int shown = 0;
        String sep = " ";
        for (String prop : obj.getPropertyNames()) {
            Object v = obj.get(prop);
            if ("id".equals(prop) || v == null) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                sb.append(sep).append(prop).append('[').append(((DynamicObjectCollection) v).size()).append(']');
            } else if (shown++ < 6) {
                String text = Values.toStr(v);
                sb.append(sep).append(prop).append('=').append(text.length() > 40 ? text.substring(0, 40) + "..." : text);
            } else {
                continue;
            }
            sep = ", ";
        }
        return sb.toString();
    }
}
