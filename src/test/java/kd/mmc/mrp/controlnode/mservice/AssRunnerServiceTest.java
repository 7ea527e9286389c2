/*
 * The supply assessment service on the demo data: a run of the assessment plan through its
 * business plan (its kitting details), a run with a chosen business plan, the recalculation
 * runner, and the refusals.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.step.ass.ASSReCaculateCPS;
import kd.mmc.mrp.controlnode.mservice.mrp.AssRunnerServiceImpl;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

/**
 * Every test starts the demo host before it runs, and waits through ended for the background runs.
 */
class AssRunnerServiceTest {

    private static final String LOG = "mrp_assmaterial_log";

    private final AssRunnerServiceImpl service = new AssRunnerServiceImpl();

    @BeforeEach
    void startHost() {
        DemoHost.start();
    }

    @Test
    void assStarterRunsTheAssessmentPlan() {
        // Org 101 and plan 50001; the refusal tests below change these two to show each check.
        Map<String, Object> result = service.assStarter(101L, 50001L, 2001L);
        Object logId = result.get("logId");
        // The log is loaded before the run ends, so assStarter has already saved it when it
        // returns.
        assertEquals("ASS000001", BusinessDataServiceHelper.loadSingle(logId, LOG).getString("number"));
        DynamicObject log = ended(logId);
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        // Eight steps come from the plan's business plan; the run with business plan 50453 has
        // five.
        assertEquals(8, DemoHost.stepNames(log).size());

        // ASSCreateMaterailDetailStep: the kitting details of the demands
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("mrp_materialdetail_before",
                new QFilter[]{new QFilter("billno", "=", "ASS000001")});
        List<String> kits = new ArrayList<>();
        for (DynamicObject entry : detail.getDynamicObjectCollection("entryentity")) {
            // stripTrailingZeros and toPlainString print 8.000 as "8"; a demand with nothing
            // kitted shows 0 and a null date.
            kits.add(entry.getString("reqsourcebillno") + " " + entry.getBigDecimal("totalcpsqty").stripTrailingZeros()
                    .toPlainString() + " " + entry.getString("cpsdate"));
        }
        assertEquals(Arrays.asList("MO-0001 8 2024-06-12 00:00:00", "OP-0001 10 2024-06-15 00:00:00", "OP-0002 0 null"), kits);
    }

    @Test
    void assStarterWithBizPlanRunsThatPlan() {
        Object logId = service.assStarter(101L, 50001L, null, 50453L).get("logId");
        DynamicObject log = ended(logId);
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        assertEquals(5, DemoHost.stepNames(log).size());
    }

    @Test
    void reCalculationRestoresAndRecalculatesTheSourceRun() {
        new ASSReCaculateCPS().run(MRPIntegrateFactory.createMRPEnv(BusinessDataServiceHelper.loadSingle(50103L, LOG)));
        DynamicObject log = ended(50103L);
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        DynamicObject after = BusinessDataServiceHelper.loadSingle(50202L, "mrp_materialdetail_after");
        // Two entries are left in the after-detail.
        assertEquals(2, after.getDynamicObjectCollection("entryentity").size());
        // 6 demanded, a component supplied 8 of 12: 6 x 8 / 12 kitted
        assertEquals(0, new BigDecimal("4").compareTo(after.getDynamicObjectCollection("entryentity").get(0)
                .getBigDecimal("totalcpsqty")));
        // The material list is sent as an escaped JSON array of strings.
        assertTrue(has("event", "ASSRecaculateCPS4OrderEvent {\"KEY_MATERIAL_ID\":\"[\\\"50211\\\"]\""));
        // The update's parameters end with the source run number and it changes one row.
        assertTrue(Journal.entries("sql").stream().anyMatch(e -> e.startsWith("update t_mrp_materialdetailaf set")
                && e.endsWith(", ASS-SRC-01] -> 1 row(s)")), Journal.entries("sql").toString());
    }

    @Test
    void missingOrgOrPlanIsRefused() {
        assertRefused(service.assStarter(null, 50001L, 2001L), "组织ID不能为空。");
        // A plan id of 0 is refused as an empty one.
        assertRefused(service.assStarter(101L, 0L, 2001L), "供应评估方案ID不能为空。");
    }

    @Test
    void planWithARunGoingIsRefused() {
        // Plan 50002 already has a running plan in the demo data.
        assertRefused(service.assStarter(101L, 50002L, 2001L), "该物料供应评估方案存在正在运行的计划");
    }

    @Test
    void missingCodeRuleIsRefusedAndSavesNoLog() {
        // Without a code rule for the log entity, the run is refused and no log is saved.
        DeleteServiceHelper.delete("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", LOG)});
        assertRefused(service.assStarter(101L, 50001L, 2001L), "运算日志编码规则不存在。");
        assertFalse(has("save", LOG));
    }

    private static void assertRefused(Map<String, Object> result, String message) {
        // A refusal has status "B", starts with the message and carries no logId.
        assertEquals("B", result.get("status"));
        assertTrue(String.valueOf(result.get("errorMsg")).startsWith(message), String.valueOf(result.get("errorMsg")));
        assertFalse(result.containsKey("logId"));
    }

    private static DynamicObject ended(Object logId) {
        assertNotNull(logId);
        assertTrue(ThreadPools.awaitIdle(30_000L), "background runs did not end");
        return BusinessDataServiceHelper.loadSingle(logId, LOG);
    }

    private static boolean has(String kind, String text) {
        // Matches the text anywhere in an entry, not only at its start.
        return Journal.entries(kind).stream().anyMatch(e -> e.contains(text));
    }
}
