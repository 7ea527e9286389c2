/*
 * Texts of the MRP steps (their descriptions in the run log), loaded through ResManager.
 */
package kd.mmc.mrp.framework.consts;

import kd.bos.dataentity.resource.ResManager;

public class Tips {

    /**
     * Resource project of every text here; all five getters pass it with their own key, Tips_0 to
     * Tips_4.
     */
    private static final String PROJECT = "mmc-mrp-mservice-controlnode";

    /**
     * Private, so the class only serves its static getters.
     */
    private Tips() {
    }

    public static String getCalcNetdemands() {
        // Each call loads the text again through ResManager; no getter keeps it in a field.
        return ResManager.loadKDString("计算净需求", "Tips_0", PROJECT);
    }

    public static String getSyncMaterialPlanInfo() {
        return ResManager.loadKDString("同步物料计划信息", "Tips_1", PROJECT);
    }

    public static String getAfterProcessPlanOrder() {
        return ResManager.loadKDString("后处理计划订单", "Tips_2", PROJECT);
    }

    public static String getEdcAdjustsuggest() {
        return ResManager.loadKDString("EDC调整建议", "Tips_3", PROJECT);
    }

    public static String getSupply2Require() {
        return ResManager.loadKDString("在制供应转需求", "Tips_4", PROJECT);
    }
}
