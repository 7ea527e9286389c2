/*
 * Stand-in for the platform's sharding hint condition (field, operator, value). The stand-in
 * database has no shards, so nothing reads it.
 */
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class HintCondition {

    public HintCondition(String field, FilterType op, Object value) {
    }
}
