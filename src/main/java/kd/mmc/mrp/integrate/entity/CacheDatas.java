/*
 * Run-scoped data kept in memory for the steps: the selection mode of the run (select bills,
 * select materials, select materials by plan scope), the selected plan scopes per org and material,
 * the bills cleared per low-level code, and base data loaded ahead (entity rows by id, warehouse
 * orgs).
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;

public class CacheDatas {

    private final IMRPEnvProvider ctx;
    private boolean selectMaterialPlan;
    private boolean selectMaterialPlan4PlanScope;
    private final Set<String> selectMaterialOrg = new LinkedHashSet<>();
    /** "org\u0001material" -> selected plan-scope strings */
    private final Map<String, Set<String>> orgAndMid2scope = new HashMap<>();
    /** llc -> bill entity -> ids of the bills cleared */
    private final Map<Integer, Map<String, Set<Long>>> deleteBillsByLlc = new HashMap<>();
    /** entity -> id -> row loaded ahead */
    private final Map<String, Map<Object, DynamicObject>> entityRows = new HashMap<>();
    /** warehouse id -> org id */
    private final Map<Long, Long> warehouseOrgs = new HashMap<>();

    public CacheDatas(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** starts the run's cached data afresh */
    public synchronized void init() {
        orgAndMid2scope.clear();
        deleteBillsByLlc.clear();
        entityRows.clear();
        warehouseOrgs.clear();
    }

    /** sets the select-material mode of the run (MRPRunner4SPlan calls it): on/off, by plan scope, selected orgs */
    public synchronized void setSelectMaterialPlan(boolean selectMaterialPlan, boolean byPlanScope,
        Set<String> orgs) {
        this.selectMaterialPlan = selectMaterialPlan;
        this.selectMaterialPlan4PlanScope = selectMaterialPlan && byPlanScope;
        selectMaterialOrg.clear();
        if (orgs != null) {
            selectMaterialOrg.addAll(orgs);
        }
    }

    public boolean isSelectMaterialPlan() {
        return selectMaterialPlan;
    }

    public boolean isSelectMaterialPlan4PlanScope() {
        return selectMaterialPlan4PlanScope;
    }

    /** true when the run works on selected bills (the run's selected-bill count is above 0) */
    public boolean isSelectBillPlan() {
        String sizeText = MRPCacheManager.getInst().getData(ctx,
            MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
        return sizeText != null && !sizeText.trim().isEmpty() && Integer.parseInt(sizeText.trim()) > 0;
    }

    /** ids of the require orgs selected for the select-material plan */
    public Set<String> getSelectMaterialOrg() {
        return selectMaterialOrg;
    }

    /** the live map "org\u0001material" -> selected plan scopes */
    public Map<String, Set<String>> getOrgAndMid2scope() {
        return orgAndMid2scope;
    }

    /**
     * Selected plan-scope strings of the org and material (each "scopeId\u0001..."), read from the
     * run cache (hash "materialscope_relation\u0001" + org) and kept; null when the pair was not
     * selected.
     */
    public synchronized Set<String> getSelectMaterialPlanScope(IMRPEnvProvider ctx, String orgId,
        String materialId) {
        String key = orgId + "\u0001" + materialId;
        Set<String> scopes = orgAndMid2scope.get(key);
        if (scopes == null) {
            String json = MRPCacheManager.getInst().getSubData(ctx, "materialscope_relation\u0001" + orgId,
                MRPRuntimeConsts.getSelectMaterialPlanScopeKey(ctx.getMRPContextId(), materialId));
            List<String> list = json == null ? null : JSON.parseArray(json, String.class);
            if (list == null) {
                return null;
            }
            scopes = new LinkedHashSet<>(list);
            orgAndMid2scope.put(key, scopes);
        }
        return scopes;
    }

    /** records the ids of the bills of that entity cleared at that low-level code */
    public synchronized void setDeleteBillsByLlc(int llc, String entityNumber, Set<Long> billIds) {
        deleteBillsByLlc.computeIfAbsent(llc, k -> new HashMap<>()).put(entityNumber, new HashSet<>(billIds));
    }

    /**
     * Loads the rows of the entity with these ids into the run's memory (e.g. inventory balances
     * of the inventory supplies) so later look-ups need no query.
     *
     * @param selectFields fields to load besides id; null loads the id only
     */
    public synchronized void batchRelodDataPutCache(String entityName, Set<Object> ids, String selectFields) {
        String fields = selectFields == null || selectFields.isEmpty() ? "id" : "id," + selectFields;
        Map<Object, DynamicObject> rows = entityRows.computeIfAbsent(entityName, k -> new HashMap<>());
        for (DynamicObject row : QueryServiceHelper.query(entityName, fields,
            new QFilter[] {new QFilter("id", "in", ids)})) {
            rows.put(row.get("id"), row);
        }
    }

    /** loads the org (createorg) of each warehouse; 0 stands for no warehouse and is skipped */
    public synchronized void batchQueryOrgByWarehouse(Set<Object> warehouseIds) {
        Set<Long> ids = new HashSet<>();
        for (Object id : warehouseIds) {
            if (id instanceof Number && ((Number) id).longValue() != 0L) {
                ids.add(((Number) id).longValue());
            }
        }
        ids.removeAll(warehouseOrgs.keySet());
        if (ids.isEmpty()) {
            return;
        }
        for (DynamicObject row : QueryServiceHelper.query("bd_warehouse", "id,createorg",
            new QFilter[] {new QFilter("id", "in", ids)})) {
            warehouseOrgs.put(row.getLong("id"), row.getLong("createorg"));
        }
    }
}
