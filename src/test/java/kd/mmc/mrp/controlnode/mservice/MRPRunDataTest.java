/*
 * The run's data as MRPMRunStart loads it on the demo data (run log 10501, plan PLAN-C): a run of
 * a business plan whose one step looks at the environment right after the run start.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.host.Values;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.sdk.mmc.mrp.IMRPRunnerSdk;

class MRPRunDataTest {

    /** What the step saw: requirement and supply rows as text, LLC, cache values. */
    static volatile List<String> requires;
    static volatile List<String> supplys;
    static volatile List<Set<String>> llc;
    static volatile Set<String> requireMaterials;
    static volatile Set<String> replaceGroup;
    static volatile Set<String> enabled;
    static volatile String requireKeys;
    static volatile String requireRows;
    static volatile String supplyRows;
    static volatile String separate;

    /** The step of the probe plan: notes the environment's data. */
    public static class DataProbe extends AbstractMRPStep {

        public DataProbe(IMRPEnvProvider ctx) {
            super(ctx);
        }

        @Override
        public String getStepDesc(Locale locale) {
            return "Data probe";
        }

        @Override
        protected void innerExecute() {
            RequirementDataTable req = ctx.requireDatas();
            SupplymentDataTable sup = ctx.supplyDatas();
            BOMStructDataTable bom = ctx.bomDatas();
            List<String> r = new ArrayList<>();
            for (int i = 0; i < req.size(); i++) {
                r.add(req.getValue(RequireField.BILLENTRYID.getName(), i) + ":" + req.getValue(RequireField.MATERIAL.getName(), i)
                    + ":" + req.getValue(RequireField.QTY.getName(), i) + ":" + req.getValue(RequireField.DATE.getName(), i)
                    + ":" + req.getValue(RequireField.BILL_ENTITY.getName(), i) + ":" + req.getValue(CommonField.__MODEL_NUMBER__.name(), i));
            }
            List<String> s = new ArrayList<>();
            for (int i = 0; i < sup.size(); i++) {
                s.add(sup.getValue(SupplyField.BILLID.getName(), i) + ":" + sup.getValue(SupplyField.MATERIAL.getName(), i)
                    + ":" + sup.getValue(SupplyField.QTY.getName(), i) + ":" + sup.getValue(SupplyField.ISSTORAGEDATA.getName(), i));
            }
            requires = r;
            supplys = s;
            llc = bom.getLLC();
            requireMaterials = new HashSet<>(bom.getRequireMaterials());
            replaceGroup = bom.getReplaceGroupAndTagSended("10104");
            enabled = new HashSet<>(ctx.getEnableMaterialIds());
            String ctxId = ctx.getMRPContextId();
            requireKeys = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getMaterialKey4Require(ctxId, "10101"));
            String key = JSON.parseArray(requireKeys, String.class).get(0);
            requireRows = MRPCacheManager.getInst().getSubData(ctx, "require-10101", key);
            supplyRows = MRPCacheManager.getInst().getSubDataMap(ctx, "supply-10101").values().toString();
            String eventId = MRPCacheManager.getInst().getData(ctx, "10211");
            separate = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSeparateKey(eventId, "10211"));
        }
    }

    @Test
    void mrpRunLoadsTheDataSourcesTheBomAndTheCache() {
        IMRPRunnerSdk sdk = DemoHost.start();
        sdk.mrpStarterByBizPlan(DemoHost.log(10501), DemoHost.probePlan(DataProbe.class));
        assertEquals("B", DemoHost.ended(10501L).getString("calculatestatus"));

        // sales order lines of the plan's org only (10306 is Plant A's); the forecast source is not enabled
        long june20 = Values.parseDate("2024-06-20").getTime();
        long june25 = Values.parseDate("2024-06-25").getTime();
        assertEquals(Arrays.asList("10302:10101:10:" + june20 + ":sm_salorder:DS-SALORDER",
            "10303:10107:5:" + june20 + ":sm_salorder:DS-SALORDER",
            "10305:10102:2:" + june25 + ":sm_salorder:DS-SALORDER"), requires);
        assertEquals(Arrays.asList("10311:10103:4:null", "10311:10106:20:null", "10321:10101:3:true",
            "10322:10104:6:true", "10323:10107:2:true", "10324:10105:50:true"), supplys);

        assertEquals(Arrays.asList(set("10101"), set("10102", "10103", "10104"), set("10105", "10106")), llc);
        assertEquals(set("10101", "10102", "10107"), requireMaterials);
        assertEquals(set("10103", "10104"), replaceGroup);
        assertFalse(enabled.contains("10105"), enabled.toString());
        assertEquals(6, enabled.size(), enabled.toString());

        assertTrue(requireKeys.contains("10211#"), requireKeys);
        JSONArray row = JSON.parseArray(requireRows).getJSONArray(0);
        assertTrue(row.contains(10302) || row.contains(10302L), requireRows);
        assertTrue(row.contains(new BigDecimal("10")) || row.contains(10), requireRows);
        assertTrue(supplyRows.contains("10321"), supplyRows);
        assertEquals(set("10101", "10102", "10107"), new HashSet<>(JSON.parseArray(separate, String.class)));
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }
}
