/*
 * Stand-in for the platform's QFilter: one condition "property op value" on an entity property
 * path (e.g. "entryentity.material" or "createorg.number"), with conditions joined to it by
 * and/or. The store tests it against the values of one result row. Operators: =, <>, !=, >, >=,
 * <, <=, in, not in, like, is null, is not null; "in"/"not in" take a Collection or an array (an
 * empty "in" matches nothing, an empty "not in" everything). An unknown or blank operator
 * matches nothing.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Values;

public class QFilter {

    private String property;

    private final String cp;

    private final Object value;

    /** Joined conditions in order, each {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property == null ? "" : property;
        this.cp = cp == null ? "" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        nests.add(new Object[]{"or", new QFilter(property, cp, value)});
        return this;
    }

    /** Renames the property this condition tests (not the joined ones), in place. */
    public void __setProperty(String property) {
        this.property = property == null ? "" : property;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Every property path this filter and its joined conditions read. */
    public List<String> getProperties() {
        List<String> props = new ArrayList<>();
        props.add(property);
        for (Object[] nest : nests) {
            props.addAll(((QFilter) nest[1]).getProperties());
        }
        return props;
    }

    /** Tests the filter against a row, reading each property path through valueOf. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = testSelf(valueOf.apply(property));
        // Joined conditions apply left to right: (((this and a) or b) and c).
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).test(valueOf);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean testSelf(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "<>":
            case "!=":
                return !Values.same(actual, value);
            case ">":
                return Values.compare(actual, value) > 0;
            case ">=":
                return Values.compare(actual, value) >= 0;
            case "<":
                return Values.compare(actual, value) < 0;
            case "<=":
                return Values.compare(actual, value) <= 0;
            case "in":
                return contains(actual);
            case "not in":
                return !contains(actual);
            case "like":
                return actual != null && like(Values.toStr(actual), Values.toStr(value));
            case "is null":
                return actual == null || "".equals(Values.toStr(actual).trim());
            case "is not null":
                return actual != null && !"".equals(Values.toStr(actual).trim());
            default:
                return false;
        }
    }

    private boolean contains(Object actual) {
        for (Object v : asCollection(value)) {
            if (Values.same(actual, v)) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> asCollection(Object v) {
        if (v == null) {
            return Collections.emptyList();
        }
        if (v instanceof Collection) {
            return (Collection<?>) v;
        }
        if (v.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < Array.getLength(v); i++) {
                list.add(Array.get(v, i));
            }
            return list;
        }
        return Collections.singletonList(v);
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The filter as JSON text; fromSerializedString rebuilds it. */
    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value instanceof Collection || value == null || !value.getClass().isArray()
                ? value : asCollection(value));
        JSONArray joined = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest[0]);
            n.put("filter", ((QFilter) nest[1]).toJson());
            joined.add(n);
        }
        json.put("nests", joined);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        JSONArray joined = json.getJSONArray("nests");
        for (int i = 0; joined != null && i < joined.size(); i++) {
            JSONObject n = joined.getJSONObject(i);
            filter.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("filter"))});
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }
}
