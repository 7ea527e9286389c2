/*
 * Kind of a resource data row: a requirement (demand) row or a supply row.
 */
package kd.mmc.mrp.model.enums;

public enum ResType {
    REQUIRE,
    SUPPLY
}
