/*
 * How requirement priorities are applied: DYNAMIC walks the requirements by priority (highest
 * first) as they stand; STATIC walks them by date and then sorts them.
 */
package kd.mmc.mrp.model.enums.strategy;

public enum PriorityLevelApplyType {
    DYNAMIC,
    STATIC
}
