/*
 * The MRP steps as a run joins them: run log 10501 runs the business plan holding all seven MRP
 * steps on the demo data of plant C (a two-level BOM with a replace group, a BOM material without
 * a material plan, sales orders, a purchase order and inventory); then the batch size rule and a
 * fanned-out diagram.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

class MRPStepsRunTest {

    private static DynamicObject log;
    private static List<String> events;
    private static List<String> sql;
    private static List<DynamicObject> edcs;

    @BeforeAll
    static void runAllSteps() {
        DemoHost.start().mrpStarter(DemoHost.log(10501));
        log = DemoHost.ended(10501L);
        events = Journal.entries("event");
        sql = Journal.entries("sql");
        edcs = new ArrayList<>(QueryServiceHelper.query("mrp_adjust_view", "seq,material,resulttype,billnumber",
            new QFilter[]{new QFilter("runlog", "=", 10501L)}));
    }

    @Test
    void calcNetDemandSendsEachMaterialByLowLevelCodeAndTheReplaceGroupAsOne() {
        List<JSONObject> sent = params("MRPDataBalanceEvent", events);
        sent.removeIf(p -> !p.containsKey("KEY_MATERIAL_ID"));
        // one level after the other; the events of a level are answered in any order
        List<Set<String>> levels = new ArrayList<>();
        JSONObject group = null;
        for (JSONObject p : sent) {
            int llc = p.getIntValue("KEY_LLC");
            if (levels.size() <= llc) {
                levels.add(new HashSet<>());
            }
            levels.get(llc).add(p.getString("KEY_MATERIAL_ID"));
            group = p.containsKey("KEY_MATERIAL_ID_BY_GROUP") ? p : group;
        }
        assertEquals(Arrays.asList(set("10101"), set("10102", "10103"), set("10105", "10106"), set("10107")), levels);
        assertEquals(Arrays.asList("10103", "10104"), JSON.parseArray(group.getString("KEY_MATERIAL_ID_BY_GROUP"), String.class));
        assertEquals("1_0", group.getString("BENCH_MARK_GROUP_NO"));
        assertTrue(group.getBoolean("IS_BENCH_MARK_MATERIAL_BY_GROUP"));
        // one event a material, the group's as one; a sub-step entry counts the events of its level
        DynamicObject step = step("Calculate net demand");
        assertEquals(6, step.getInt("entryprocessdata"));
        assertEquals(2, step.getDynamicObjectCollection("subentryentity").get(1).getInt("entryprocessdata"));
    }

    @Test
    void calcNetDemandDataSendsOneEventPerLowLevelCodeThenOneForTheRest() {
        List<String> llcs = new ArrayList<>();
        for (JSONObject p : params("MRPDataBalanceEvent", events)) {
            if (!p.containsKey("KEY_MATERIAL_ID")) {
                llcs.add(p.getString("KEY_LLC"));
            }
        }
        // levels 0-2, then 10107, a required material in no BOM
        assertEquals(Arrays.asList("0", "1", "2", "3"), llcs);
        List<DynamicObject> levels = step("Balance net demand data").getDynamicObjectCollection("subentryentity");
        assertEquals(4, levels.size());
        assertEquals(1, levels.get(3).getInt("entryprocessdata"));
    }

    @Test
    void materialPlanSyncInsertsPlansOnlyForBomMaterialsWithoutOne() {
        Set<String> masters = new HashSet<>();
        for (String s : sql) {
            if (s.startsWith("insert t_mpdm_materialplan(")) {
                masters.add(s.substring(s.indexOf('[') + 1).split(", ")[1]);
            }
        }
        assertTrue(masters.contains("10105"), masters.toString());
        for (String planned : new String[]{"10101", "10102", "10103", "10104", "10106"}) {
            assertFalse(masters.contains(planned), planned);
        }
        assertTrue(sql.stream().anyMatch(s -> s.startsWith("insert t_mpdm_materialplan_e(")));
    }

    @Test
    void saveRecordSendsOneEventPerEnabledSource() {
        Set<String> sources = new HashSet<>();
        for (JSONObject p : params("MRPDataSaveRecordEvent", events)) {
            sources.add(p.getString("KEY_MODEL_ID") + "/" + p.getString("KEY_RES_DATA_TYPE"));
        }
        assertEquals(new HashSet<>(Arrays.asList("10211/0", "10212/1", "10213/1")), sources);
    }

    @Test
    void afterProcessSendsTheJumpSourceNumbersOfTheDataBalance() {
        List<JSONObject> sent = params("MRPPlanOrderAfterProcessEvent", events);
        assertEquals(1, sent.size());
        assertEquals(new HashSet<>(Arrays.asList("SO-0001", "SO-0002")),
            new HashSet<>(JSON.parseArray(sent.get(0).getString("KEY_MATERIAL_ROWS"), String.class)));
    }

    @Test
    void edcStepSavesSuggestionsByLowLevelCode() {
        // the purchase order lines of RM-300 (level 1) and RM-500 (level 2) cover no requirement;
        // the in-place step and the calc node of the V2 step each save them
        List<String> saved = new ArrayList<>();
        for (DynamicObject edc : edcs) {
            saved.add(edc.getInt("seq") + " " + edc.getLong("material") + " " + edc.getString("resulttype"));
        }
        saved.sort(null);
        assertEquals(Arrays.asList("1 10103 C", "1 10103 C", "2 10106 C", "2 10106 C"), saved);
        assertEquals(2, step("Adjust EDC").getInt("entryprocessdata"));
    }

    @Test
    void edcV2SendsTheMaterialsAndCountsTheAnswers() {
        List<JSONObject> sent = params("EDCCalcEvent", events);
        assertEquals(1, sent.size());
        assertEquals(7, sent.get(0).getJSONArray("KEY_MATERIAL_ROWS").size());
    }

    @Test
    void batchesFollowPlanOrderSaveBatch() {
        System.setProperty("mrp.cfg.PLAN_ORDER_SAVE_BATCH", "2");
        try {
            DemoHost.start().mrpStarter(DemoHost.log(10501));
            assertEquals("B", DemoHost.ended(10501L).getString("calculatestatus"));
        } finally {
            System.clearProperty("mrp.cfg.PLAN_ORDER_SAVE_BATCH");
        }
        List<String> batches = Journal.entries("event");
        // sales orders: 3 materials, purchase order: 2, inventory: 4
        assertEquals(5, params("MRPDataSaveRecordEvent", batches).size());
        Set<Set<String>> edcBatches = new HashSet<>();
        for (JSONObject p : params("EDCCalcEvent", batches)) {
            edcBatches.add(new HashSet<>(JSON.parseArray(p.getString("KEY_MATERIAL_ROWS"), String.class)));
        }
        // by low-level code (10101 | 10102, 10103, 10104 | 10105, 10106), then the rest (10107)
        assertEquals(new HashSet<>(Arrays.asList(set("10101", "10102"), set("10103", "10104"), set("10105", "10106"),
            set("10107"))), edcBatches);
    }

    @Test
    void fanOutRunsEveryBranchNumberedAsTheRunner() {
        DemoHost.start().mrpStarterByBizPlan(DemoHost.log(10502), 10702L);
        DynamicObject fan = DemoHost.ended(10502L);
        assertEquals("B", fan.getString("calculatestatus"));
        List<String> names = DemoHost.stepNames(fan);
        assertEquals(Arrays.asList("运算开始", "Balance net demand data"), names.subList(0, 2));
        assertEquals(set("Save supply and demand records", "After-process plan orders"), new HashSet<>(names.subList(2, 4)));
        assertEquals(Arrays.asList("Adjust EDC", "运算结束"), names.subList(4, 6));
        List<Integer> seqs = new ArrayList<>();
        for (DynamicObject e : fan.getDynamicObjectCollection("entryentity")) {
            seqs.add(e.getInt("entryseq"));
            // each branch counts only the answers to its own events, as in the serial run
            if ("Save supply and demand records".equals(e.getString("entrystep"))) {
                assertEquals(step("Save supply and demand records").getInt("entryprocessdata"), e.getInt("entryprocessdata"));
            }
        }
        // parallel branches enter their entries in the order they start
        seqs.sort(null);
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, 6), seqs);
    }

    private static DynamicObject step(String name) {
        for (DynamicObject e : log.getDynamicObjectCollection("entryentity")) {
            if (name.equals(e.getString("entrystep"))) {
                return e;
            }
        }
        throw new AssertionError("no step entry " + name);
    }

    /** The params of the events of that type, in the order the calc node got them. */
    private static List<JSONObject> params(String type, List<String> journal) {
        List<JSONObject> ret = new ArrayList<>();
        for (String e : journal) {
            if (e.startsWith(type + " ")) {
                ret.add(JSON.parseObject(e.substring(type.length() + 1)));
            }
        }
        return ret;
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }
}
