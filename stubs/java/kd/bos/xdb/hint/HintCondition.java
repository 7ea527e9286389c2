/*
 * Stand-in for the platform's sharding hint condition: field, operator, value.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    private final String field;
    private final FilterType op;
    private final Object value;

    public HintCondition(String field, FilterType op, Object value) {
        this.field = field;
        this.op = op;
        this.value = value;
    }

    @Override
    public String toString() {
        return field + " " + op + " " + value;
    }
}
