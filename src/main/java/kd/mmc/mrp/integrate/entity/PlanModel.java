/*
 * The plan (scheme) of a run, taken from the run log's plan reference (plangram).
 */
package kd.mmc.mrp.integrate.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public class PlanModel {

    protected final IMRPEnvProvider ctx;

    private DynamicObject plan;

    public PlanModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** The id of the run's plan, null when the log names none. */
    public Long getPlanId() {
        String id = ctx.getPlanId();
        return id == null ? null : Long.valueOf(id);
    }

    /** The plan record, loaded on first use; null when the log names none. */
    public synchronized DynamicObject getPlan() {
        if (plan == null) {
            plan = ctx.getRunLog().getDynamicObject("plangram");
        }
        return plan;
    }

    // Plan parameters: the data sources taking part (live sets), update overrides and plan fields.

    private HashSet<String> enabledRequires;

    private HashSet<String> enabledSupplys;

    private final Map<String, Object> updateParams = new HashMap<>();

    /** Takes the enabled data sources from the plan: demand entries (entryentity) and supply entries (scentryentity) marked to take part. */
    public synchronized void init() {
        enabledRequires = new HashSet<>();
        enabledSupplys = new HashSet<>();
        DynamicObject p = getPlan();
        if (p == null) {
            return;
        }
        for (DynamicObject e : p.getDynamicObjectCollection("entryentity")) {
            if (e.getBoolean("entryismrpoperat") && e.getString("resourceregister.id") != null) {
                enabledRequires.add(e.getString("resourceregister.id"));
            }
        }
        for (DynamicObject e : p.getDynamicObjectCollection("scentryentity")) {
            if (e.getBoolean("entryisscmrpoperat") && e.getString("resourceregisters.id") != null) {
                enabledSupplys.add(e.getString("resourceregisters.id"));
            }
        }
    }

    /** As init(), with plan parameters of an update run that take the place of the plan's fields. */
    public synchronized void init(Map<String, Object> params) {
        init();
        updateParams.clear();
        if (params != null) {
            updateParams.putAll(params);
        }
    }

    /** Ids of the enabled demand data sources; the live set. */
    public synchronized HashSet<String> getEnabledRequires() {
        if (enabledRequires == null) {
            init();
        }
        return enabledRequires;
    }

    /** Ids of the enabled supply data sources; the live set. */
    public synchronized HashSet<String> getEnabledSupplys() {
        if (enabledSupplys == null) {
            init();
        }
        return enabledSupplys;
    }

    /** The value of the plan field (or update parameter), or defaultValue when it has none. */
    public Object getPlanDataByParam(String key, Object defaultValue) {
        Object v = updateParams.get(key);
        if (v == null && getPlan() != null) {
            v = getPlan().get(key);
        }
        return v == null ? defaultValue : v;
    }

    /** The WIP-supply-to-requirement settings of the plan (field wipbillfields); empty when none. */
    public List<Object> getWipSupply2Require() {
        Object v = getPlanDataByParam("wipbillfields", null);
        List<Object> list = new ArrayList<>();
        if (v instanceof Collection) {
            list.addAll((Collection<?>) v);
        } else if (v != null && !"".equals(v) && !"0".equals(v.toString())) {
            list.add(v);
        }
        return list;
    }

    /** Whether the plan field (or update parameter) is on: true, "true" or "1"; off when it has none. */
    public boolean isPlanFlag(String key) {
        String v = String.valueOf(getPlanDataByParam(key, Boolean.FALSE));
        return "true".equalsIgnoreCase(v) || "1".equals(v);
    }

    /** Whether the plan reserves supplies (field isreserve). */
    public boolean isReserve() {
        return isPlanFlag("isreserve");
    }

    /** Release mode of old reservations (field releasemode), blank when none. */
    public String getReleaseMode() {
        return String.valueOf(getPlanDataByParam("releasemode", ""));
    }

    /** Supply org ids of the plan (field supplyorgs), else the run's plan org. */
    public Set<String> getSupplyorgs() {
        return orgIds("supplyorgs");
    }

    /** Requirement org ids of the plan (field requireorgs), else the run's plan org. */
    public Set<String> getRequirorgs() {
        return orgIds("requireorgs");
    }

    private Set<String> orgIds(String field) {
        Set<String> ids = getBasedataIds(field);
        if (ids.isEmpty() && ctx.getRunLogPlanOrgId() != null) {
            ids.add(ctx.getRunLogPlanOrgId());
        }
        return ids;
    }

    /** The ids a multi-basedata field of the plan holds. */
    public Set<String> getBasedataIds(String field) {
        Set<String> ids = new LinkedHashSet<>();
        Object v = getPlanDataByParam(field, null);
        if (v instanceof Collection) {
            for (Object o : (Collection<?>) v) {
                Object id = o instanceof DynamicObject ? ((DynamicObject) o).get("fbasedataid") : o;
                if (id instanceof DynamicObject) {
                    id = ((DynamicObject) id).getPkValue();
                }
                if (id != null) {
                    ids.add(id.toString());
                }
            }
        }
        return ids;
    }

    /** The plan-type code of a plan scheme (field plantype) as the run log stores it. */
    public static String getPlanType(DynamicObject planScheme) {
        return planScheme == null ? null : planScheme.getString("plantype");
    }
}
