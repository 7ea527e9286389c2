/*
 * Stand-in for the platform's DynamicObject: one record of an entity (a bill head, an entry row
 * or a query row), read and written by property name. A reference field holds the referenced
 * record's id (or the record itself once set so), and a dotted name such as "createorg.number"
 * follows it through the store's global id index. An entry is a DynamicObjectCollection under
 * the entry's name; asking for a missing one gives a new empty collection that belongs to the
 * record.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.host.DataStore;
import kd.bos.host.Values;

public class DynamicObject {

    private final String entityName;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName == null ? "" : entityName;
    }

    /** The entity (or entry) name this record belongs to. */
    public String getEntityName() {
        return entityName;
    }

    public synchronized void set(String prop, Object value) {
        values.put(prop, value instanceof Character ? value.toString() : value);
    }

    /** The value of a property or of a dotted path through references; null when missing. */
    public Object get(String prop) {
        synchronized (this) {
            if (values.containsKey(prop)) {
                return values.get(prop);
            }
        }
        int dot = prop.indexOf('.');
        if (dot <= 0) {
            return null;
        }
        Object first = get(prop.substring(0, dot));
        String rest = prop.substring(dot + 1);
        if (first instanceof DynamicObject) {
            return ((DynamicObject) first).get(rest);
        }
        if (first == null || first instanceof List) {
            return null;
        }
        DynamicObject ref = DataStore.lookup(first);
        if (ref == null) {
            // An unresolved reference still knows its own id.
            return "id".equals(rest) ? first : null;
        }
        return ref.get(rest);
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String prop) {
        return Values.toStr(get(prop));
    }

    public long getLong(String prop) {
        Long v = Values.toLong(get(prop));
        return v == null ? 0L : v;
    }

    public int getInt(String prop) {
        Integer v = Values.toInteger(get(prop));
        return v == null ? 0 : v;
    }

    public boolean getBoolean(String prop) {
        return Values.toBoolean(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal v = Values.toBigDecimal(get(prop));
        return v == null ? BigDecimal.ZERO : v;
    }

    public Date getDate(String prop) {
        return Values.toDate(get(prop));
    }

    /** The referenced record, or null when the reference is empty or unknown. */
    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v == null || v instanceof List) {
            return null;
        }
        return DataStore.findById(v);
    }

    /** The live entry collection; a missing one is created empty and kept on this record. */
    public synchronized DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection col = new DynamicObjectCollection(prop);
        if (v instanceof List) {
            for (Object item : (List<?>) v) {
                if (item instanceof DynamicObject) {
                    col.add((DynamicObject) item);
                }
            }
        }
        values.put(prop, col);
        return col;
    }

    /** The property names this record holds, in the order they were first set. */
    public synchronized List<String> getPropertyNames() {
        return new ArrayList<>(values.keySet());
    }

    /**
     * A deep copy. With asStored, a referenced record that has an id becomes that id, the form the
     * store keeps references in.
     */
    public DynamicObject copy(boolean asStored) {
        DynamicObject copy = new DynamicObject(entityName);
        Map<String, Object> snapshot;
        synchronized (this) {
            snapshot = new LinkedHashMap<>(values);
        }
        for (Map.Entry<String, Object> e : snapshot.entrySet()) {
            copy.values.put(e.getKey(), copyValue(e.getValue(), asStored));
        }
        return copy;
    }

    private static Object copyValue(Object v, boolean asStored) {
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection src = (DynamicObjectCollection) v;
            DynamicObjectCollection col = new DynamicObjectCollection(src.getItemName());
            for (DynamicObject row : new ArrayList<>(src)) {
                col.add(row.copy(asStored));
            }
            return col;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            Object pk = ref.getPkValue();
            return asStored && pk != null ? pk : ref.copy(asStored);
        }
        if (v instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) v) {
                list.add(copyValue(item, asStored));
            }
            return list;
        }
        return v;
    }

    @Override
    public synchronized String toString() {
        return entityName + values;
    }
}
