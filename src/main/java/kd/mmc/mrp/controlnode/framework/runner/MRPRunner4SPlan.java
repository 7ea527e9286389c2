/*
 * Runner of a selected-bill plan (e.g. a kitting analysis): the run works on the bills and
 * materials the caller selected. When the steps are prepared it puts the selection where the
 * steps read it back: the sub-map "selectbills" (data source id -> JSON array of the selected rows
 * [billId, entryId, entry key, 0, configured code, require org]), the number of selected rows
 * under getSelectBillSizeKey (above 0 makes CacheDatas.isSelectBillPlan true), the selected
 * material ids under getSelectBillMaterialKey, the selected plan scopes of an org2material map
 * (org -> material -> plan scopes) under "materialscope_relation\u0001" + org (which makes the
 * run a select-material plan by plan scope of those orgs on CacheDatas), and the single-level flag
 * on the RequireDataModel. The business plan is found as MRPRunner4Config finds it.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.RequireDataModel;

public class MRPRunner4SPlan extends MRPRunner4Config {

    /** data source id -> selected rows */
    protected final Map<Long, List<Object[]>> selectBills;

    /** ids of the selected materials */
    protected final Set<String> mIds;

    /** org id -> material id -> selected plan scopes; empty when none */
    protected final Map<String, Map<String, Set<String>>> org2material;

    protected final boolean isSingleCalc;

    /** true when the plan covers the selected bills only */
    protected final boolean isOnlySelectBillPlan;

    public MRPRunner4SPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds,
        Map<String, Map<String, Set<String>>> org2material, boolean isSingleCalc, boolean isOnlySelectBillPlan) {
        this.selectBills = selectBills == null ? new HashMap<>() : selectBills;
        this.mIds = mIds == null ? new HashSet<>() : mIds;
        this.org2material = org2material == null ? new HashMap<>() : org2material;
        this.isSingleCalc = isSingleCalc;
        this.isOnlySelectBillPlan = isOnlySelectBillPlan;
    }

    public MRPRunner4SPlan(Map<Long, List<Object[]>> selectBills, Set<String> mIds) {
        this(selectBills, mIds, null, false, false);
    }

    @Override
    protected void initSteps(IMRPEnvProvider ctx) {
        putSelection(ctx);
        super.initSteps(ctx);
    }

    /** Puts the selected bills, their count, the materials and the plan scopes into the run's cache. */
    private void putSelection(IMRPEnvProvider ctx) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String ctxId = ctx.getMRPContextId();
        int size = 0;
        for (Map.Entry<Long, List<Object[]>> e : selectBills.entrySet()) {
            cache.putSubData(ctx, "selectbills", String.valueOf(e.getKey()), JSON.toJSONString(e.getValue()));
            size += e.getValue().size();
        }
        cache.putData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctxId), String.valueOf(size));
        cache.putData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctxId), JSON.toJSONString(mIds));
        for (Map.Entry<String, Map<String, Set<String>>> org : org2material.entrySet()) {
            for (Map.Entry<String, Set<String>> material : org.getValue().entrySet()) {
                cache.putSubData(ctx, "materialscope_relation\u0001" + org.getKey(),
                    MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctxId, material.getKey()),
                    JSON.toJSONString(material.getValue()));
            }
        }
        // selected plan scopes make the run a select-material plan of those orgs
        ctx.getService(CacheDatas.class).setSelectMaterialPlan(!org2material.isEmpty(), true, org2material.keySet());
        ctx.getService(RequireDataModel.class).setIs_single_calc(isSingleCalc);
    }
}
