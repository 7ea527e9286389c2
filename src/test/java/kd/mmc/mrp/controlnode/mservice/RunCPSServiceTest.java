/*
 * The kitting analysis (CPS) services as the host calls them on the demo data (plan scheme 30001,
 * org 30101): a run through the kitting business plan, the selection the runner gets (seen by a
 * probe step), a run over two bill types, the update run without data, the error codes and the
 * log status.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.sdk.mmc.mrp.IRunCPSServiceSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

/**
 * Every test restarts the demo host and then calls the SDK service that MrpInitializer exposes.
 * Each test either reads back the calculation log row or expects a KDException with a given error
 * code. Tests that need to see inside a run pass a business plan built by DemoHost.probePlan
 * around SelectionProbe. That step copies what the runner cached for the run into static fields,
 * and the test asserts on those fields after the run. The probe's fields are shared across tests,
 * so one test's run can overwrite values another test would read.
 */
class RunCPSServiceTest {

    /**
     * Ids starting with 3999 are used in these tests as ids that no record has.
     */
    private static final long PLAN = 30001L;

    private IRunCPSServiceSdk cps;

    @BeforeEach
    void startHost() {
        DemoHost.start();
        // The SDK entry is a static field, so it is read again after each host start and not kept
        // from an earlier test.
        cps = MrpInitializer.iRunCPSServiceSdk;
        // Only selectBills is cleared, so a later assertion on it cannot pass on a map left by an
        // earlier run; the probe's other fields keep their old values until a new run overwrites
        // them.
        SelectionProbe.selectBills = null;
    }

    @Test
    void startCPSRunsTheKittingPlanOnTheSelectedWorkOrder() {
        Long logId = cps.startCPS(PLAN, "pom_mftorder", ids(30431L, 30432L));
        DynamicObject log = DemoHost.ended(logId);
        // The number must be MRP followed by exactly six digits, as in MRP004217; the number
        // itself is the failure message.
        assertTrue(log.getString("number").matches("MRP\\d{6}"), log.getString("number"));
        assertEquals("mrp_cps_planpro", log.getString("plangramentity"));
        // The run's errormsg is the failure message, so a failed run shows its own error.
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        // Steps in run order: the two Chinese-named entries enclose the four steps of the kitting
        // plan.
        assertEquals(Arrays.asList("运算开始", "WIP supply to requirement", "Kitting net demand", "Kitting shortage",
                "Write reservations back to the order pool", "运算结束"), DemoHost.stepNames(log));
    }

    @Test
    void startCPSWithBizPlanHandsTheSelectionToTheRunnerBySource() {
        // The fourth argument puts the probe step into this run.
        Long logId = cps.startCPS(PLAN, "pom_mftorder", ids(30431L, 30432L), DemoHost.probePlan(SelectionProbe.class));
        assertEquals("B", DemoHost.ended(logId).getString("calculatestatus"));
        // Work orders come from supply source 30304; their component lists (30303) are left to
        // the WIP step, and the outsourcing source 30306 is dropped.
        assertEquals(Collections.singletonMap("30304", "[[30431,30432,\"treeentryentity\",0,0,30101]]"),
                SelectionProbe.selectBills);
        // The count is cached as a string: "1" here for the one source in selectBills, and "2" in
        // the two-type run.
        assertEquals("1", SelectionProbe.size);
        assertTrue(SelectionProbe.selectBillPlan);
        assertEquals("[\"30201\"]", SelectionProbe.materials);
        assertEquals("30303", SelectionProbe.stockRegister);
        // Sorted copy, so the order of getEnabledSupplys does not matter.
        assertEquals(new TreeSet<>(Arrays.asList("30304", "30305")), SelectionProbe.supplys);
    }

    @Test
    void startCPSMutitypeRunsTwoBillTypesInOneRun() {
        // The multitype call below is given no probe, so the probe goes into the first entry of
        // calc-plan configuration 30521, and the configuration is saved before the run.
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(30521L, "mrp_calplanconfig");
        cfg.getDynamicObjectCollection("entryentity").get(0).set("bizplan", DemoHost.probePlan(SelectionProbe.class));
        SaveServiceHelper.save(new DynamicObject[]{cfg});
        // Keeps the two bill types in insertion order.
        Map<String, List<Long[]>> entityIds = new LinkedHashMap<>();
        entityIds.put("pom_mftorder", ids(30431L, 30432L));
        // With no entry id, the selection shows 30461 as both its first and second value and an
        // empty entry name.
        entityIds.put("mps_orderpoolmodel", ids(30461L, null));
        Long logId = cps.startCPSMutitype(PLAN, entityIds, null, false);
        assertEquals("B", DemoHost.ended(logId).getString("calculatestatus"));
        // Each selection is keyed by supply source and ends with org 30101; the work orders keep
        // their entry name "treeentryentity".
        assertEquals("[[30461,30461,\"\",0,0,30101]]", SelectionProbe.selectBills.get("30302"));
        assertEquals("[[30431,30432,\"treeentryentity\",0,0,30101]]", SelectionProbe.selectBills.get("30304"));
        assertEquals("2", SelectionProbe.size);
    }

    @Test
    void startCPSUpdateWithoutMatchingDataStopsTheLog() {
        Map<String, Object> update = Collections.singletonMap("isreplace", true);
        // No bill matches ids 39998 and 39997, so there is nothing to select.
        assertCode("NO_SELECT_DATA", () -> cps.startCPSUpdate(PLAN, "pom_mftorder", ids(39998L, 39997L), update, false));
        // The failed update leaves exactly one log of the plan behind, in stopped status.
        assertEquals(1, stoppedLogsOf(PLAN));
    }

    @Test
    void errorCodesOnTheInputsThatGiveThem() {
        assertCode("PLAN_NUMBER_NOT_EXIST", () -> cps.startCPS(39999L, "pom_mftorder", ids(30431L, 30432L)));
        // Plan 30003 has no supply-to-demand fields: only a single demand bill type may run.
        assertCode("WIP_FIELDS_NOT_NULL", () -> cps.startCPS(30003L, "pom_mftorder", ids(30431L, 30432L)));
        // Plan 30002 has run CPSDEMO01 going.
        assertCode("PLAN_NUMBER_IS_RUNING", () -> cps.startCPS(30002L, "mps_orderpoolmodel", ids(30461L, null)));
        // Plan 30001 has no supply source for planned-order bills of prop_mftorder.
        assertCode("SUPPLY_BILL_NOT_EXISTS", () -> cps.startCPS(PLAN, "prop_mftorder", ids(30431L, 30432L)));
        // Of the four calls above, only the last targets PLAN, so that call alone accounts for
        // this stopped log.
        assertEquals(1, stoppedLogsOf(PLAN));
        assertTrue(Journal.entries("service").stream().anyMatch(e -> e.contains("executeOperate stop")));

        // Deleting the log entity's coding rule makes log numbering fail for the rest of the test,
        // so this check must come last.
        DataStore.delete("bos_coderule", new QFilter[]{new QFilter("bizobject", "=", DemoHost.LOG)});
        assertCode("CAL_LOG_NUMBER_NOT_EXIST", () -> cps.startCPS(PLAN, "pom_mftorder", ids(30431L, 30432L)));
    }

    @Test
    void queryLogStatusOfAFinishedRunAndOfAMissingLog() {
        Long logId = cps.startCPS(PLAN, "pom_mftorder", ids(30431L, 30432L), DemoHost.probePlan(SelectionProbe.class));
        DemoHost.ended(logId);
        Map<String, Object> status = cps.queryLogStatus(logId);
        assertEquals(Boolean.TRUE, status.get("success"));
        assertEquals("B", status.get("calculatestatus"));
        // compareTo ignores scale, so a progress of 100.00 passes here too, which equals would
        // reject.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) status.get("calculatepro")));
        assertNotNull(status.get("number"));
        assertNotNull(status.get("startdate"));

        // An unknown log gives success false and an error message; it does not throw.
        Map<String, Object> missing = cps.queryLogStatus(39999L);
        assertEquals(Boolean.FALSE, missing.get("success"));
        assertNotNull(missing.get("errormsg"));
    }

    private static void assertCode(String code, Executable call) {
        // Checks only the exception type and its error code string; the message is shown only when
        // the codes differ.
        KDException e = assertThrows(KDException.class, call);
        assertEquals(code, e.getErrorCode().getCode(), e.getMessage());
    }

    private static List<Long[]> ids(Long billId, Long entryId) {
        // One [bill id, entry id] pair; the entry id may be null, as in the order pool runs.
        return Collections.singletonList(new Long[]{billId, entryId});
    }

    /** The number of the plan's logs stopped by the "stop" operation. */
    private static int stoppedLogsOf(long planId) {
        // Counts the log rows of this plan whose status is the platform's stopped value.
        return QueryServiceHelper.query(DemoHost.LOG, "id", new QFilter[]{new QFilter("plangram", "=", planId),
                new QFilter("calculatestatus", "=", OperationServiceHelper.STOPPED)}).size();
    }

    /** Test step: notes the selection of the run as the runner left it for the steps. */
    public static class SelectionProbe extends AbstractMRPStep {

        /**
         * Maps a supply source id to its selection as a JSON string, for example "30304" to
         * [[30431,30432,"treeentryentity",0,0,30101]]; volatile, so values written by the thread
         * that runs the step are visible to the test.
         */
        static volatile Map<String, String> selectBills;

        static volatile String size;

        static volatile String materials;

        static volatile boolean selectBillPlan;

        static volatile String stockRegister;

        static volatile Set<String> supplys;

        public SelectionProbe(IMRPEnvProvider ctx) {
            super(ctx);
        }

        @Override
        public String getStepDesc(Locale locale) {
            return "Selection probe";
        }

        @Override
        protected void innerExecute() {
            // The context id forms the cache keys of this run, so the probe reads only its own
            // run's entries.
            String ctxId = ctx.getMRPContextId();
            size = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillSizeKey(ctxId));
            materials = MRPCacheManager.getInst().getData(ctx, MRPRuntimeConsts.getSelectBillMaterialKey(ctxId));
            selectBillPlan = ctx.getService(CacheDatas.class).isSelectBillPlan();
            // The custom param is keyed by the resource register of pom_mftstock and holds a
            // supply source id.
            stockRegister = ctx.getCustomParams("cps_resourceregister_pom_mftstock");
            // Copied into a TreeSet so the assertion does not depend on the order of the returned
            // collection.
            supplys = new TreeSet<>(ctx.getService(PlanModel.class).getEnabledSupplys());
            // Written last, after the other fields are set.
            selectBills = MRPCacheManager.getInst().getSubDataMap(ctx, "selectbills");
        }
    }
}
