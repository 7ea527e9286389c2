/*
 * Stand-in for the platform's sharding filter operators.
 */
package kd.bos.xdb.sharding.sql;

public enum FilterType {
    eq
}
