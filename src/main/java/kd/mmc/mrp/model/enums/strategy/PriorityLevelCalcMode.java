/*
 * How requirement priorities are obtained before the calculation: computed again, or inherited
 * from the source rows.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelCalcMode {
    RECALC,
    INHERIT
}
