/*
 * The supply assessment steps for key parts, shortage and kitting reports and supplier capacity,
 * as runs join them on the demo data of plant D: assStarter with the org's business plan (details,
 * key parts, reports, net add against MRP run 60601, supplier capacity, supply analysis), the
 * recalculation of run ASS-D-SRC (reports of its after-detail, supply reallocation), and a run
 * with the plan's options off and no MRP run to compare.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.step.ass.ASSReCaculateCPS;
import kd.mmc.mrp.controlnode.mservice.mrp.AssRunnerServiceImpl;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;

/**
 * The static fields are filled once by runAssessment before the tests run and read by the first
 * six tests; the last two tests call DemoHost.start again and read their own log, events and
 * journal instead of these fields.
 */
class AssReportStepsTest {

    private static final String LOG = "mrp_assmaterial_log";

    /** The materials of plant D's run. */
    private static final String ALL = "[60501,60502,60503,60504,60505,60506]";

    /**
     * The id from the logId key of the map assStarter returns; the net-add test looks for it
     * inside the inserted SQL row.
     */
    private static Object logId;
    /**
     * Steps of the shared log keyed by step name, as built by steps.
     */
    private static Map<String, DynamicObject> steps;
    /**
     * Journal entries of kind "event", taken once right after the shared run ended.
     */
    private static List<String> events;
    private static List<String> sql;
    /**
     * One material per key-part detail entry, sorted as text and with duplicates kept, so a
     * material marked in two entries appears twice.
     */
    private static List<String> keyParts;
    private static List<String> shortRows;
    /**
     * The number of supply analysis heads whose runlog is the shared log id.
     */
    private static int analysisHeads;

    /**
     * JUnit runs this once for the class, which is why it and the fields it fills are static.
     */
    @BeforeAll
    static void runAssessment() {
        DemoHost.start();
        // The third argument, 60601, reappears as KEY_CALC_DETAIL_ID of the net-add event and in
        // the inserted head row; the options-off test passes null there instead.
        logId = new AssRunnerServiceImpl().assStarter(60010L, 60001L, 60601L).get("logId");
        // ended waits for the background pools first, so the status read here is the one the run
        // ended with.
        DynamicObject log = ended(logId);
        // The log's error message is the assertion message, so a failing run shows why it failed.
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        steps = steps(log);
        events = Journal.entries("event");
        sql = Journal.entries("sql");
        // Matches detail entries of this log's number whose iskeypart is true, one row per entry.
        keyParts = QueryServiceHelper.query("mrp_assdetail", "entryentity.material material",
                new QFilter[]{new QFilter("caculatelog", "=", log.getString("number")),
                        new QFilter("entryentity.iskeypart", "=", true)}).stream()
                .map(r -> r.getString("material")).sorted().collect(Collectors.toList());
        shortRows = rows("mrp_projectassshorttpl", logId);
        analysisHeads = QueryServiceHelper.query("mrp_matsupanalysis", "id",
                new QFilter[]{new QFilter("runlog", "=", logId)}).size();
    }

    @Test
    void markKeyPartMarksTheBomKeyPartThenTheReplacePlanGroupsRoundAfterRound() {
        // CH-100 is a key part of BOM-D1; RP-D-CHIP adds CH-101 (both its entries), then RP-D-CHIP2 adds CH-102
        assertEquals(4, steps.get("Mark key parts").getInt("entryprocessdata"));
        // 60504 appears twice because both entries of that material are marked.
        assertEquals(Arrays.asList("60503", "60504", "60504", "60505"), keyParts);
        // Exactly one event carries all six materials of ALL.
        assertEquals(1, count(events, "ASSMarkKeyPart4MftEvent {\"KEY_MATERIAL_ID\":\"" + ALL + "\"}"));
    }

    @Test
    void materialShortageSummarySendsEachBatchOncePerSumType() {
        for (String type : new String[]{"A", "B", "C", "D", "E"}) {
            // sumEvent builds the whole event text and count matches from the start, so each of
            // the five sum types must have exactly one event for this batch.
            assertEquals(1, count(events, sumEvent("ASSMaterialtAssshortEvent", "[60505,60506]", type)));
        }
        // the two short materials under five sum types
        assertEquals(10, steps.get("Material shortage summary").getInt("entryprocessdata"));
    }

    @Test
    void projectShortageSummaryGroupsByProjectProductLineAndMaterial() {
        // This prefix has no closing brace, so it counts the events for these two materials
        // whatever keys follow; three matches the three sum types A, B and C of the rows below.
        assertEquals(3, count(events, "ASSCreateProjectAssshortEvent {\"KEY_MATERIAL_ID\":\"[60505,60506]\""));
        // Six rows: two per sum type.
        assertEquals(6, steps.get("Project shortage summary").getInt("entryprocessdata"));
        // the plan date is today's, so the 2024 demands fall in no week column (0)
        assertEquals(Arrays.asList("A 60581 60506 0", "A 60582 60505 0", "B 60551 60506 0", "B 60552 60505 0",
                "C 60505 60505 0", "C 60506 60506 0"), shortRows);
    }

    @Test
    void materialKittingReportPublishesEachIdSetWithItsSumType() {
        assertEquals(1, count(events, sumEvent("ASSMaterialRPTEvent", "[60551,60552]", "A")));
        assertEquals(1, count(events, sumEvent("ASSMaterialRPTEvent", "[60561]", "B")));
        assertEquals(1, count(events, sumEvent("ASSMaterialRPTEvent", "[60566]", "C")));
        assertEquals(1, count(events, sumEvent("ASSMaterialRPTEvent", "[60571,60572]", "D")));
        assertEquals(1, count(events, sumEvent("ASSMaterialRPTEvent", "[60501,60502]", "E")));
        // Eight is the sum of the ids in the five sets above: 2 + 1 + 1 + 2 + 2.
        assertEquals(8, steps.get("Material kitting summary").getInt("entryprocessdata"));
    }

    @Test
    void netAddInsertsTheHeadAndSendsTheOrgsMaterials() {
        // The head row holds the log id, then 60601 and 60001 in that order, and the journal
        // records one affected row; the whole SQL list is the failure message.
        assertTrue(sql.stream().anyMatch(s -> s.startsWith("insert into t_mrp_assnetadddetail")
                && s.contains(", " + logId + ", 60601, 60001, ") && s.endsWith("-> 1 row(s)")), sql.toString());
        assertEquals(1, count(events, "ASSCalcNetAddEvent {\"KEY_CALC_DETAIL_ID\":\"60601\","
                + "\"KEY_DEMAND_GROUP\":\"60010\",\"KEY_MATERIAL_ID\":\"" + ALL + "\""));
        // FG-D2 (5 against 2) and CH-102 (not in the MRP run) grew
        DynamicObject step = steps.get("Net-add demand detail");
        assertEquals(2, step.getInt("entryprocessdata"));
        // The step links to the form of the net-add detail rows.
        assertEquals("mrp_assnetadddetail", step.getString("entryassociateform"));
    }

    @Test
    void getBasedatasSendsTheLargestCapacityPerOrgMaterialAndSupplier() {
        // SC-D-02 is not audited, SC-D-03 not in the plan; a zero capacity, an unassessed entry and
        // FG-D1 (not 10040) are left out
        List<String> sent = sent(events, "ASSGetBasedataEvent");
        // Two capacities are left, one per supplier.
        assertEquals(2, sent.size(), sent.toString());
        // The record sits as escaped text inside the event, hence the backslash-quote markers in
        // these checks.
        assertTrue(sent.stream().anyMatch(e -> e.contains("\\\"material\\\":60506") && e.contains("\\\"qty\\\":150")
                && e.contains("\\\"supplier\\\":60751") && e.contains("\\\"calendar\\\":60791")), sent.toString());
        assertTrue(sent.stream().anyMatch(e -> e.contains("\\\"qty\\\":80") && e.contains("\\\"supplier\\\":60752")
                && e.contains("\\\"calendar\\\":60792")), sent.toString());
        // Every capacity event names the resolver that handles it.
        assertTrue(sent.stream().allMatch(e -> e.contains("ASSGetBasedataResolver")));
    }

    @Test
    void matSupAnalysisSavesOneHeadAndSendsTheMaterials() {
        // Six is the count of materials in ALL.
        assertEquals(6, steps.get("Material supply analysis").getInt("entryprocessdata"));
        assertEquals(1, analysisHeads);
        assertEquals(1, sent(events, "ASSMatSupAnalysisEvent").size());
    }

    @Test
    void recalculationReportsOnTheSourceRunAndReallocatesByDemandGroupAndBatch() {
        // Starts the host again, so the journal entries read below are those of the recalculation.
        DemoHost.start();
        // The batch sizes are set before the run and cleared in finally, so they do not carry over
        // to later tests in the same JVM.
        System.setProperty("mrp.cfg.ASS_RE_ALLOCATE_SUP_EVENT_BATCH", "1");
        System.setProperty("mrp.cfg.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH", "2");
        try {
            DynamicObject recalcLog = BusinessDataServiceHelper.loadSingle(60103L, LOG);
            // The recalculation reads log 60103; ended then waits for the pools and reloads the
            // same log.
            new ASSReCaculateCPS().run(MRPIntegrateFactory.createMRPEnv(recalcLog));
            DynamicObject log = ended(60103L);
            assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
            Map<String, DynamicObject> recalc = steps(log);
            List<String> events = Journal.entries("event");
            // the old rows of the source run are gone
            for (String old : new String[]{"mrp_materialassshorttpl 60241", "mrp_projectassshorttpl 60242",
                    "mrp_projectkittingtpl 60243", "mrp_materialkittingrpt 60244"}) {
                // The save journal records one delete per old row, named by entity and id.
                assertTrue(Journal.entries("save").contains("delete " + old), old);
            }
            // three short materials in two batches, five sum types; rows by week of the demand
            assertEquals(10, sent(events, "ASSMaterialtAssshortEvent").size());
            assertEquals(15, recalc.get("Material shortage summary").getInt("entryprocessdata"));
            // plan date 2024-06-04: week 3 holds OP-D-01 (06-20), week 4 OP-D-02 (06-25)
            assertEquals(Arrays.asList("A 60581 60506 3", "A 60582 60504 4", "A 60582 60505 4"),
                    rows("mrp_projectassshorttpl", 60102L).subList(0, 3));
            assertEquals(9, recalc.get("Project shortage summary").getInt("entryprocessdata"));
            assertEquals(1, count(events, sumEvent("ASSCreateProjectRPTEvent", "[60581,60582]", "A")));
            assertEquals(1, count(events, sumEvent("ASSCreateProjectRPTEvent", "[60551,60552]", "B")));
            assertEquals(1, count(events, sumEvent("ASSCreateProjectRPTEvent", "[60501,60502]", "C")));
            assertEquals(6, recalc.get("Project kitting summary").getInt("entryprocessdata"));
            assertEquals(8, recalc.get("Material kitting summary").getInt("entryprocessdata"));
            Set<String> groups = new HashSet<>();
            // With a batch size of 1, each reallocation event carries one material, so each event
            // yields one group and material pair.
            for (String e : sent(events, "ASSReAllocateSupEvent")) {
                assertTrue(e.contains("ASSReAllocateSupResolver") && e.contains("\"KEY_PO_HEAD_ID\":\"60202\""), e);
                // Captures the digits after KEY_DEMAND_GROUP and the bracketed material list after
                // it.
                groups.add(e.replaceAll(".*KEY_DEMAND_GROUP\":\"(\\d+)\",\"KEY_MATERIAL_ID\":\"(\\[\\d+\\]).*",
                        "$1 $2"));
            }
            // Group 60592 appears twice because its materials 60504 and 60505 went in separate
            // batches.
            assertEquals(new HashSet<>(Arrays.asList("60591 [60506]", "60592 [60504]", "60592 [60505]")), groups);
        } finally {
            System.clearProperty("mrp.cfg.ASS_RE_ALLOCATE_SUP_EVENT_BATCH");
            System.clearProperty("mrp.cfg.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH");
        }
    }

    @Test
    void optionsOffAndNoMrpRunLeaveKeyPartsNetAddAndCapacityUndone() {
        DemoHost.start();
        // Turns off the key-part and supply-capacity options of plan 60001 before the run; the
        // null MRP run below leaves net-add nothing to compare.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(60001L, "mrp_materialplan");
        plan.set("iskeypart", false);
        plan.set("issupplycapacity", false);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        Object id = new AssRunnerServiceImpl().assStarter(60010L, 60001L, null).get("logId");
        DynamicObject log = ended(id);
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        Map<String, DynamicObject> off = steps(log);
        List<String> events = Journal.entries("event");
        // The step message said when the key-material option is off.
        assertEquals("未开启“考虑关键物料”参数，无需标记关键件。",
                off.get("Mark key parts").getString("entrydetailmsg"));
        assertFalse(QueryServiceHelper.exists("mrp_assdetail", new QFilter[]{new QFilter("caculatelog", "=",
                log.getString("number")), new QFilter("entryentity.iskeypart", "=", true)}));
        assertEquals(0, sent(events, "ASSMarkKeyPart4MftEvent").size());
        // The step message said when the history run number is empty.
        assertEquals("“历史版本运算号”为空，无需计算净加量需求。",
                off.get("Net-add demand detail").getString("entrydetailmsg"));
        // No SQL touched the net-add table at all.
        assertTrue(Journal.entries("sql").stream().noneMatch(s -> s.contains("t_mrp_assnetadddetail")));
        assertEquals(0, sent(events, "ASSGetBasedataEvent").size());
    }

    private static DynamicObject ended(Object id) {
        // Waits up to 30 seconds for the background pools to go idle and fails if they do not.
        assertTrue(ThreadPools.awaitIdle(30_000L), "background runs did not end");
        return BusinessDataServiceHelper.loadSingle(id, LOG);
    }

    private static Map<String, DynamicObject> steps(DynamicObject log) {
        Map<String, DynamicObject> byName = new TreeMap<>();
        // The TreeMap orders steps by name; a repeated step name keeps the last step.
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            byName.put(step.getString("entrystep"), step);
        }
        return byName;
    }

    /** "sumtype sumobject material week" of the summary rows of the log, sorted. */
    private static List<String> rows(String entity, Object lognumber) {
        // The filter compares lognumber to the value given, which callers pass as a log id.
        return QueryServiceHelper.query(entity, "sumtype, sumobject, material, week",
                new QFilter[]{new QFilter("lognumber", "=", lognumber)}).stream()
                .map(r -> r.getString("sumtype") + " " + r.getString("sumobject") + " " + r.getString("material")
                        + " " + r.getString("week")).sorted().collect(Collectors.toList());
    }

    private static List<String> sent(List<String> events, String type) {
        // The space after the type makes only that exact type match, not a longer type starting
        // with it.
        return events.stream().filter(e -> e.startsWith(type + " ")).collect(Collectors.toList());
    }

    private static String sumEvent(String type, String ids, String sumType) {
        // The full text ends with the closing brace, so count matches only events with exactly
        // these two keys in this order.
        return type + " {\"KEY_MATERIAL_ID\":\"" + ids + "\",\"KEY_SUM_TYPE\":\"" + sumType + "\"}";
    }

    private static long count(List<String> events, String prefix) {
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }
}
