/*
 * Builds the cache keys that the control node and the calc nodes of a run share. Every key is
 * made of a fixed name and its parts joined by ":"; data keys join their parts with "#".
 */
package kd.mmc.mrp.framework.consts;

public class MRPRuntimeConsts {

    private static final String DATA_KEY_SEP = "#";

    private MRPRuntimeConsts() {
    }

    private static String key(Object... parts) {
        StringBuilder sb = new StringBuilder("mrp");
        for (Object part : parts) {
            sb.append(':').append(part);
        }
        return sb.toString();
    }

    /** The history run log (its id as text) that a net-add calculation compares against. */
    public static String getHisCalcRunLogNumberKey(String ctxId) {
        return key("hiscalcrunlog", ctxId);
    }

    /** The number of selected bills (text of an int). */
    public static String getSelectBillSizeKey(String ctxId) {
        return key("selectbillsize", ctxId);
    }

    /** JSON array of the material ids chosen for a select-material run. */
    public static String getSelectBillMaterialKey(String ctxId) {
        return key("selectbillmaterial", ctxId);
    }

    /** JSON array of the selected materials with their related materials. */
    public static String getOriginSelectBillMaterialKey(String ctxId) {
        return key("originselectbillmaterial", ctxId);
    }

    /** Hash of material id -> trigger count. */
    public static String getSummarizeKey(String ctxId) {
        return key("summarize", ctxId);
    }

    /** JSON array of the enabled material ids. */
    public static String getMaterialTableKey(String ctxId) {
        return key("materialtable", ctxId);
    }

    /** JSON array of the material ids loaded by that event for that resource. */
    public static String getSeparateKey(String eventId, String resourceId) {
        return key("separate", eventId, resourceId);
    }

    public static String getReserveRecordSplitKey(String ctxId, String materialId) {
        return key("reserverecord", ctxId, materialId);
    }

    public static String getQueryModelRowCountKey(String dataSourceId) {
        return key("querymodelrowcount", dataSourceId);
    }

    public static String getQueryModelTimeCostKey(String dataSourceId) {
        return key("querymodeltimecost", dataSourceId);
    }

    /** JSON array of the order (entry) ids found for that event. */
    public static String getCPSOrderEntryIds(String eventId) {
        return key("cpsorderentryids", eventId);
    }

    /** JSON array of the requirement data keys of a material. */
    public static String getMaterialKey4Require(String ctxId, String materialId) {
        return key("material4require", ctxId, materialId);
    }

    public static String getMaterialKey4Supply(String ctxId, String materialId) {
        return key("material4supply", ctxId, materialId);
    }

    public static String getDataKey(String part0, String part1, String part2) {
        return part0 + DATA_KEY_SEP + part1 + DATA_KEY_SEP + part2;
    }

    /** The parts of a data key, empty parts kept. */
    public static String[] splitDataKey(String dataKey) {
        return dataKey.split(DATA_KEY_SEP, -1);
    }

    public static String getRequireMaterialKey(String ctxId) {
        return key("requirematerial", ctxId);
    }

    public static String getInvMaterialKey(String ctxId) {
        return key("invmaterial", ctxId);
    }

    public static String getCalculatedMaterialKey(String ctxId) {
        return key("calculatedmaterial", ctxId);
    }

    public static String getConsistentRecordValue(String ctxId, Integer valueHash) {
        return key("consistentvalue", ctxId, valueHash);
    }

    public static String getConsistentRecordKey(String ctxId) {
        return key("consistentrecord", ctxId);
    }

    public static String getDependRequireMaterialKey(String ctxId, String materialId) {
        return key("dependrequirematerial", ctxId, materialId);
    }

    public static String getDependRequireMaterialPlanScopeKey(String ctxId, String materialId) {
        return key("dependrequireplanscope", ctxId, materialId);
    }

    public static String getSelectMaterialPlanScopeKey(String ctxId, String materialId) {
        return key("selectmaterialplanscope", ctxId, materialId);
    }

    public static String getSelectPlanDeleteOrderIdsKey(String ctxId, String materialId) {
        return key("selectplandeleteorder", ctxId, materialId);
    }

    public static String getSelectPlanDeleteCollIdsKey(String ctxId, String materialId) {
        return key("selectplandeletecoll", ctxId, materialId);
    }

    public static String getDynamicDeleteDataKey(String ctxId, int llc, String entityNumber) {
        return key("dynamicdelete", ctxId, llc, entityNumber);
    }

    /** "true"/"false": whether historical plan orders are cleared. */
    public static String getClearHisOrderKey(String ctxId) {
        return key("clearhisorder", ctxId);
    }

    /** Hash whose values are JSON arrays of jump-source bill numbers. */
    public static String getJumpSourceNoKey(String ctxId) {
        return key("jumpsourceno", ctxId);
    }
}
