/*
 * Requirement-side settings of the run: single-level calculation, the plan-order and collaborative
 * plan bills it outputs (plan fields "outputtype", "outputcollaborativeorder",
 * "isplanorderextend"), and the loading of material plan information (mpdm_materialplan) into the
 * MtPlanInfoModel.
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public class RequireDataModel {

    private final IMRPEnvProvider ctx;
    private boolean isSingleCalc;

    public RequireDataModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** true when the run calculates a single level (all required materials at once) */
    public boolean isIs_single_calc() {
        return isSingleCalc;
    }

    /** set by the runner of a single-level calculation */
    public void setIs_single_calc(boolean isSingleCalc) {
        this.isSingleCalc = isSingleCalc;
    }

    /** entity of the plan-order bill the run outputs */
    public String getOutputType() {
        return planText("outputtype", "mrp_planorder");
    }

    /** entity of the collaborative plan bill the run outputs */
    public String getOutputCollaborativeorder() {
        return planText("outputcollaborativeorder", "mrp_collaborativeorder");
    }

    /** true when the output plan-order bill has the extension entity jump-order processing needs */
    public boolean isPlanOrderExtendEntity() {
        return ctx.getService(PlanModel.class).isPlanFlag("isplanorderextend");
    }

    private String planText(String key, String defaultValue) {
        Object v = ctx.getService(PlanModel.class).getPlanDataByParam(key, defaultValue);
        return v == null || String.valueOf(v).trim().isEmpty() ? defaultValue : String.valueOf(v);
    }

    /**
     * Loads the plan information of the materials (mpdm_materialplan by master material) into the
     * MtPlanInfoModel: id, org, materialattr and realplanmode (as text). A material without a plan
     * gets a null entry. Materials already loaded are kept unless reload.
     */
    public void initMaterialPlanInfos(boolean reload, Set<String> materialIds) {
        Map<String, Map<String, Object>> infos = ctx.getService(MtPlanInfoModel.class).getMaterialPlanInfos();
        Set<Long> ids = new HashSet<>();
        for (String mid : materialIds) {
            if (reload || !infos.containsKey(mid)) {
                try {
                    ids.add(Long.valueOf(mid));
                } catch (NumberFormatException e) {
                    infos.put(mid, null);
                }
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Map<String, Map<String, Object>> found = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan",
            "id,masterid,createorg,materialattr,planmode", new QFilter[] {new QFilter("masterid", "in", ids)})) {
            Map<String, Object> info = new HashMap<>();
            info.put("id", row.get("id"));
            info.put("org", row.get("createorg"));
            info.put("materialattr", text(row.get("materialattr")));
            info.put("realplanmode", text(row.get("planmode")));
            found.put(String.valueOf(row.get("masterid")), info);
        }
        for (Long id : ids) {
            infos.put(id.toString(), found.get(id.toString()));
        }
    }

    private static String text(Object v) {
        return v == null ? null : String.valueOf(v);
    }
}
