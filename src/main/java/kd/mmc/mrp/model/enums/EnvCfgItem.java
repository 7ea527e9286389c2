/*
 * Configuration items of a run environment with their defaults. A JVM system property
 * "mrp.cfg.<ITEM>" overrides the default when the environment preloads its configuration; the
 * value is read as the default's type (Integer, Boolean or String).
 */
package kd.mmc.mrp.model.enums;

public enum EnvCfgItem {
    MQ_CLEAR_DAY_SPAN(7),
    DYNAMIC_GC_ENABLED(false),
    RECORD_DETAIL_LOG("0"),
    MRP_MATERIAL_PLANINFO_BATCH(1000),
    ENABLE_FAST_SUPLLY_SEARCH_MODE(false),
    CPS_MAX_QTY_SEARCH_CYCLE(20),
    CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT(false),
    NET_DEMAND_CALC_ENABLE_BATCH_DISTRIBUTE_EVENT(false),
    NET_DEMAND_CALC_EVENT_BATCH(1000),
    INV_LEVEL_CALC(false),
    PLAN_ORDER_SAVE_BATCH(1000),
    ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH(500),
    ASS_CREATE_BY_NEW_MODEL(false),
    ASS_MAT_SUP_ANALYSIS_BATCH(500),
    KEY_PARTS_REFRESH(true),
    ASS_SYNC_MFT_KEY_PART_BATCH(500),
    ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH(500),
    ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECT_BATCH(100),
    ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH(100),
    ASS_CALC_NET_ADD_BATCH(500),
    ASS_RE_ALLOCATE_SUP_EVENT_BATCH(500);

    private final Object defaultValue;

    EnvCfgItem(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /** The value of the system property "mrp.cfg.<ITEM>" as the default's type, or null when unset. */
    public Object getSysValue() {
        String text = System.getProperty("mrp.cfg." + name());
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        if (defaultValue instanceof Integer) {
            return Integer.valueOf(text.trim());
        }
        if (defaultValue instanceof Boolean) {
            return Boolean.valueOf(text.trim());
        }
        return text;
    }
}
