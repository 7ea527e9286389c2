/*
 * Stand-in for the platform's SQL builder: SQL text plus its positional parameters, run by
 * DB.execute(route, builder).
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SqlBuilder {

    private final StringBuilder sql = new StringBuilder();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sqlPart) {
        sql.append(sqlPart);
        return this;
    }

    /** Appends "column in (?,?,...)" with one bound parameter for each value. */
    public SqlBuilder appendIn(String column, Collection<?> values) {
        sql.append(column).append(" in (");
        int i = 0;
        for (Object value : values) {
            sql.append(i++ == 0 ? "?" : ",?");
            params.add(value);
        }
        sql.append(')');
        return this;
    }

    String getSql() {
        return sql.toString();
    }

    Object[] getParams() {
        return params.toArray();
    }
}
