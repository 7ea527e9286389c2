/*
 * The MRP services as the host calls them on the demo data: app start, runs from a run log, the
 * issued-plan run, a run with a chosen business plan, a run without a log and the plan mutex.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.sdk.mmc.mrp.IMRPRunnerSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

class MRPRunnerServiceTest {

    private IMRPRunnerSdk sdk;

    @BeforeEach
    void startHost() {
        // Both SDK fields are cleared first, so appStartRegistersBothSdks shows that this app
        // start set them and not an earlier test.
        MrpInitializer.iMRPRunnerSdk = null;
        MrpInitializer.iRunCPSServiceSdk = null;
        sdk = DemoHost.start();
    }

    @Test
    void appStartRegistersBothSdks() {
        assertTrue(MrpInitializer.iMRPRunnerSdk instanceof MRPRunnerSdkImpl);
        assertTrue(MrpInitializer.iRunCPSServiceSdk instanceof RunCPSServiceSdkImpl);
    }

    @Test
    void mrpStarterFinishesWithAnEntryPerStep() {
        // mrpStarter returns before the run ends; ended waits for the background pool to go idle
        // and then reloads the log.
        sdk.mrpStarter(DemoHost.log(2001));
        DynamicObject log = DemoHost.ended(2001L);
        assertEquals("B", log.getString("calculatestatus"));
        assertEquals(100, log.getInt("calculatepro"));
        assertEquals(Arrays.asList("运算开始", "Save supply and demand records", "运算结束"), DemoHost.stepNames(log));
    }

    @Test
    void orgWithoutCalcPlanConfigEndsAsErrorStop() {
        sdk.mrpStarter(DemoHost.log(2004));
        DynamicObject log = DemoHost.ended(2004L);
        // An org without a calc plan config ends the run with status "C", and the error message
        // names both the org and the run type.
        assertEquals("C", log.getString("calculatestatus"));
        assertTrue(log.getString("errormsg").contains("Plant B"), log.getString("errormsg"));
        assertTrue(log.getString("errormsg").contains("MRP run"), log.getString("errormsg"));
    }

    @Test
    void pomStarterRunsWithIssuePlanModel() {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(3001L, "mrp_calplanconfig");
        // The second config entry gets a one-node ProbeStep plan, so the issued-plan run executes
        // ProbeStep.
        cfg.getDynamicObjectCollection("entryentity").get(1).set("bizplan", DemoHost.probePlan());
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // The static is reset so the assertion sees only the model type from this run.
        ProbeStep.planModel = null;
        sdk.pomStarter(DemoHost.log(2002));
        assertEquals("B", DemoHost.ended(2002L).getString("calculatestatus"));
        assertEquals(IssuePlanModel.class, ProbeStep.planModel);
    }

    @Test
    void mrpStarterByBizPlanTakesTheStepsOfThatPlan() {
        sdk.mrpStarterByBizPlan(DemoHost.log(2003), DemoHost.probePlan());
        DynamicObject log = DemoHost.ended(2003L);
        assertEquals("B", log.getString("calculatestatus"));
        assertEquals(Arrays.asList("运算开始", "ProbeStep", "运算结束"), DemoHost.stepNames(log));
    }

    /** Serial diagram A->C, B->C, C->D: the merge node C and what follows it run once, after A and B. */
    @Test
    void aNodeThatTwoEdgesLeadIntoRunsOnceAfterBothSources() {
        // The template uses the node id twice: %s for the key and %1$s for selectname, so node "A"
        // becomes "\"A\": {…, \"selectname\": \"A\"}" and its step entry is named A.
        String cell = "\"%s\": {\"algomodel\": \"" + DemoHost.algorithm(ProbeStep.class) + "\", \"selectname\": \"%1$s\"}";
        long plan = DemoHost.plan("<root><mxCell id=\"A\" vertex=\"1\"/><mxCell id=\"B\" vertex=\"1\"/><mxCell id=\"C\" vertex=\"1\"/>"
                + "<mxCell id=\"D\" vertex=\"1\"/><mxCell id=\"e1\" edge=\"1\" source=\"A\" target=\"C\"/>"
                + "<mxCell id=\"e2\" edge=\"1\" source=\"B\" target=\"C\"/><mxCell id=\"e3\" edge=\"1\" source=\"C\" target=\"D\"/></root>",
                "{" + Stream.of("A", "B", "C", "D").map(n -> String.format(cell, n)).collect(Collectors.joining(", ")) + "}");

        sdk.mrpStarterByBizPlan(DemoHost.log(2003), plan);
        List<String> names = DemoHost.stepNames(DemoHost.ended(2003L));
        // The entries are: start at 0, A and B at 1–2 in either order, then C, D and end;
        // subList(3, size) is the fixed tail.
        assertEquals(Arrays.asList("C", "D", "运算结束"), names.subList(3, names.size()), names.toString());
        assertEquals(new HashSet<>(Arrays.asList("A", "B")), new HashSet<>(names.subList(1, 3)));
    }

    @Test
    void mrpStarterNoRunLogReturnsTheLogAndRunsInTheBackground() {
        // The result map carries the id of the log the service creates; it has a value before the
        // background run ends.
        Map<String, Object> result = sdk.mrpStarterNoRunLog(1001L, 0L, 101L, false, null, null, false, false);
        assertNotNull(result.get("logId"), result.toString());
        DynamicObject log = DemoHost.ended(result.get("logId"));
        // The log number comes from the code rule for the log object, which is why deleting that
        // rule below makes the service refuse.
        assertEquals("MRP000001", log.getString("number"));
        assertEquals("B", log.getString("calculatestatus"));
        assertEquals(3, DemoHost.stepNames(log).size());
    }

    @Test
    void mrpStarterNoRunLogIsRefusedForARunningPlanOrWithoutCodeRule() {
        // Plan 1003 has run MRPDEMO05 going.
        Map<String, Object> running = sdk.mrpStarterNoRunLog(1003L, 0L, 101L, false, null, null, false, false);
        // A refused call reports status "B" in the result map along with an errorMsg; this is
        // separate from the log's calculatestatus.
        assertEquals("B", running.get("status"));
        assertNotNull(running.get("errorMsg"));

        DataStore.delete("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", DemoHost.LOG)});
        Map<String, Object> noRule = sdk.mrpStarterNoRunLog(1001L, 0L, 101L, false, null, null, false, false);
        assertEquals("B", noRule.get("status"));
        assertNotNull(noRule.get("errorMsg"));
    }

    /** Run 2003 holds plan 1001; run 2001 of the plan is refused, and runs once the mutex is cleared. */
    @Test
    void clearMutexLetsAHeldPlanRunAgain() {
        // The latch is set before the first run starts; the finally block counts it down so any
        // step waiting on it is released even if an assertion fails, then nulls it.
        ProbeStep.hold = new CountDownLatch(1);
        try {
            sdk.mrpStarterByBizPlan(DemoHost.log(2003), DemoHost.probePlan());
            sdk.mrpStarter(DemoHost.log(2001));
            // The refusal is read without waiting for the pool, so it must already be on the
            // stored log when mrpStarter returns.
            DynamicObject refused = DemoHost.log(2001);
            assertEquals("C", refused.getString("calculatestatus"));
            assertNotNull(refused.getString("errormsg"));

            // the batch clear clears each plan as clearMutexByPlanId does
            sdk.batchClearMutexByPlanId(Collections.singletonMap("1001", "mrp_planprogram"));
            sdk.mrpStarter(DemoHost.log(2001));
        } finally {
            ProbeStep.hold.countDown();
            ProbeStep.hold = null;
        }
        // These checks run after the latch is released, so both background runs can finish before
        // ended returns.
        assertEquals("B", DemoHost.ended(2001L).getString("calculatestatus"));
        assertEquals("B", DemoHost.ended(2003L).getString("calculatestatus"));
    }
}
