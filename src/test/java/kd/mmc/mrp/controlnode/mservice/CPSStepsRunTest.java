/*
 * The four steps of the kitting business plan (CPSWIPSupply2Require, CalcNetDemand, CalcShortage,
 * CPSWriteBackOrderPoolReserveStep) in CPS runs as the host starts them on the demo data (plan
 * scheme 30001): work order MO-0001 (10 pumps; components 20 housings and 10 impellers against 15
 * and 10 in stock), and the order pool bills OP-0001 (6) and OP-0002 (3, one reserved before;
 * 20 with a BOM of the pump).
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.controlnode.framework.step.cps.CPSWriteBackOrderPoolReserveStep;
import kd.sdk.mmc.mrp.IRunCPSServiceSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

class CPSStepsRunTest {

    private IRunCPSServiceSdk cps;

    @BeforeEach
    void startHost() {
        DemoHost.start();
        cps = MrpInitializer.iRunCPSServiceSdk;
    }

    @Test
    void wipSupplyToRequireTurnsTheWorkOrderIntoAKittingDemandAndLoadsItsComponents() {
        DynamicObject step = step(runWorkOrder(), "WIP supply to requirement");
        assertEquals(Collections.singletonList("CPSWIPSupply2RequireEvent"), Journal.entries("event").stream()
                .map(e -> e.substring(0, e.indexOf(' '))).collect(Collectors.toList()));
        assertTrue(Journal.entries("event").get(0).contains("\"KEY_MATERIAL_ID\":\"30201\""));
        // Only the component list of the selected order entry 30432 is loaded: 2 rows.
        DynamicObject sub = step.getDynamicObjectCollection("subentryentity").get(0);
        assertEquals("获取数据行数：2", sub.getString("entrydetailmsg"));
        assertTrue(step.getString("entrydetailmsg").contains("loadedRowCounts={pom_mftstock=2}"));
    }

    @Test
    void calcNetDemandMapsWhatTheWorkOrderKitsToItsDemand() {
        DynamicObject step = step(runWorkOrder(), "Kitting net demand");
        List<String> details = sql("t_mrp_cps_detailentry");
        assertEquals(step.getInt("entryprocessdata"), details.size());
        JSONObject kitted = row(details, "supplybillf7", "pom_mftorder");
        assertEquals("MO-0001", kitted.getString("demandbillno"));
        assertEquals(kitted.getBigDecimal("supplyqty"), kitted.getBigDecimal("demandqty"));
    }

    @Test
    void calcShortageReportsWhatTheKittingLeftOfTheDemand() {
        DynamicObject step = step(runWorkOrder(), "Kitting shortage");
        List<String> shortages = sql("t_mrp_cps_shortageentry");
        assertEquals(step.getInt("entryprocessdata"), shortages.size());
        // The 10 pumps of MO-0001 less those kitted from the work order, then the components that cover them.
        BigDecimal kitted = row(sql("t_mrp_cps_detailentry"), "supplybillf7", "pom_mftorder").getBigDecimal("supplyqty");
        JSONObject pumps = row(shortages, "material", "30201");
        assertEquals(0, BigDecimal.TEN.subtract(kitted).compareTo(pumps.getBigDecimal("demandqty")), pumps.toString());
    }

    @Test
    void calcNetDemandPlansWhatTheBomKitsOfTheRest() {
        // A BOM of one impeller a pump, and OP-0002 wanting 20: what the stock and MO-0001 leave is
        // planned as far as the impellers left go, and the rest is short.
        load("{\"pdm_mftbom\": [{\"id\": 39481, \"createorg\": 30101,"
                + " \"materialid\": 30201, \"entry\": [{\"id\": 39482, \"entrymaterialid\": 30203, \"entryqtytype\": \"A\","
                + " \"entryqtynumerator\": 1, \"entryqtydenominator\": 1}]}],"
                + " \"mps_orderpoolmodel\": [{\"id\": 30462, \"qty\": 20}]}");
        Long logId = cps.startCPS(30001L, "mps_orderpoolmodel", Collections.singletonList(new Long[]{30462L, 30462L}));
        step(DemoHost.ended(logId), "Kitting shortage");
        List<String> details = sql("t_mrp_cps_detailentry");
        assertTrue(row(details, "supplybilltype", "mrp_planorder").getBigDecimal("supplyqty").signum() > 0, details.toString());
        BigDecimal kitted = BigDecimal.ZERO;
        for (String detail : details) {
            JSONObject fields = fields(detail);
            if ("30201".equals(fields.getString("supmaterial"))) {
                kitted = kitted.add(fields.getBigDecimal("supplyqty"));
            }
        }
        JSONObject pumps = row(sql("t_mrp_cps_shortageentry"), "material", "30201");
        assertEquals(0, new BigDecimal(20).subtract(kitted).compareTo(pumps.getBigDecimal("demandqty")), pumps.toString());
    }

    @Test
    void calcNetDemandCountsWhatItKitsOfAWorkOrderInStartsByItsYield() {
        // MO-0001 yields 0.8: its 10 pumps take 12.5 starts, and the kitted quantity is in starts.
        addTransferField(30314L, "treeentryentity.yield", "yield");
        load("{\"mrp_cps_planpro\": [{\"id\": 30001, \"isyield\": true}], \"pom_mftorder\": [{\"id\": 30431,"
                + " \"treeentryentity\": [{\"id\": 30432, \"material\": 30201, \"qty\": 10, \"unfinishqty\": 10,"
                + " \"planstartdate\": \"2027-01-10\", \"planfinishdate\": \"2027-01-15\", \"yield\": 0.8}]}]}");
        runWorkOrder();
        BigDecimal kitted = row(sql("t_mrp_cps_detailentry"), "supplybillf7", "pom_mftorder").getBigDecimal("supplyqty");
        JSONObject pumps = row(sql("t_mrp_cps_shortageentry"), "material", "30201");
        assertEquals(0, new BigDecimal("12.5").subtract(kitted).multiply(new BigDecimal("0.8"))
                .compareTo(pumps.getBigDecimal("demandqty")), pumps.toString());
    }

    @Test
    void calcNetDemandTakesEachComponentsUsageFromItsOwnRatio() {
        // The housings of MO-0001 hold their usage as 2/1; the impellers, with none, take 10 of the 10 pumps.
        addTransferField(30313L, "stockentry.numerator", "modulenumerator");
        addTransferField(30313L, "stockentry.denominator", "moduledenominator");
        load("{\"pom_mftstock\": [{\"id\": 30441, \"stockentry\": [{\"id\": 30442, \"material\": 30202, \"qty\": 20,"
                + " \"unissueqty\": 20, \"reqdate\": \"2027-01-10\", \"numerator\": 2, \"denominator\": 1},"
                + " {\"id\": 30443, \"material\": 30203, \"qty\": 10, \"unissueqty\": 10, \"reqdate\": \"2027-01-10\"}]}]}");
        runWorkOrder();
        List<String> details = sql("t_mrp_cps_detailentry");
        BigDecimal kitted = row(details, "supplybillf7", "pom_mftorder").getBigDecimal("supplyqty");
        assertEquals(0, kitted.compareTo(row(details, "supmaterial", "30203").getBigDecimal("supplyqty")), details.toString());
    }

    @Test
    void aReplaceGroupOfALaterDemandKeepsTheReservationsOfAnEarlierShortage() {
        // A pump takes an impeller or, in its replace group, a housing; OP-0001 and OP-0002 want 20 each.
        load("{\"mrp_cps_planpro\": [{\"id\": 30001, \"isreplace\": true}], \"mpdm_replaceplan\": [{\"id\": 39601}],"
                + " \"pdm_mftbom\": [{\"id\": 39481, \"createorg\": 30101, \"materialid\": 30201, \"entry\": ["
                + "{\"id\": 39482, \"entrymaterialid\": 30203, \"entryqtytype\": \"A\", \"entryqtynumerator\": 1,"
                + " \"entryqtydenominator\": 1, \"entryreplaceplan\": 39601, \"entryreplacepriority\": 1, \"entryisreplaceplanmm\": true},"
                + " {\"id\": 39483, \"entrymaterialid\": 30202, \"entryqtytype\": \"A\", \"entryqtynumerator\": 1,"
                + " \"entryqtydenominator\": 1, \"entryreplaceplan\": 39601, \"entryreplacepriority\": 2}]}],"
                + " \"mps_orderpoolmodel\": [{\"id\": 30461, \"qty\": 20}, {\"id\": 30462, \"qty\": 20}]}");
        Long logId = cps.startCPS(30001L, "mps_orderpoolmodel",
                Arrays.asList(new Long[]{30461L, 30461L}, new Long[]{30462L, 30462L}));
        step(DemoHost.ended(logId), "Kitting shortage");
        // The impellers that the shortage calculation of OP-0001 takes from stock stay reserved for it.
        BigDecimal taken = row(sql("t_mrp_cps_shortageentry"), "supmaterial", "30203").getBigDecimal("supplyqty");
        assertTrue(QueryServiceHelper.query("mrp_reserverecord", "base_qty", new QFilter[]{new QFilter("bill_id", "=", 30461L),
                new QFilter("material", "=", 30203L)}).stream().anyMatch(r -> taken.compareTo(r.getBigDecimal("base_qty")) == 0));
    }

    @Test
    void writeBackPutsTheReservationsOnTheOrderPoolBillsAndCallsTheStatusRule() throws SQLException {
        Long logId = cps.startCPS(30001L, "mps_orderpoolmodel",
                Arrays.asList(new Long[]{30461L, 30461L}, new Long[]{30462L, 30462L}));
        DynamicObject step = step(DemoHost.ended(logId), "Write reservations back to the order pool");
        assertEquals("已回写2条订单履约单预留信息。", step.getString("entrydetailmsg"));
        // OP-0001: 4 pumps from stock and 2 from MO-0001; OP-0002: the 1 it held and 3 from MO-0001.
        assertEquals(0, new BigDecimal(6).compareTo(reservedQty(30461L)));
        assertEquals(0, new BigDecimal(4).compareTo(reservedQty(30462L)));
        assertEquals(Collections.singletonList(
                "mmc.mps.IStatusRuleExecuteService.executeStatusRule [2463974428451667968,[30461,30462]]"),
                Journal.entries("service"));
    }

    @Test
    void writeBackCountsARecordThatTheRunWritesAgainOnce() throws SQLException {
        // OP-0002 holds record 555 (1); the run writes 555 again with 2, and a new record 556 with 3.
        load("{\"mrp_net_change_detail\": [{\"runlog\": \"MRP000001\", \"type\": \"1\", \"record_id\": 555,"
                + " \"mrpsrcreqbillentity\": \"mps_orderpoolmodel\", \"mrpsrcreqbillid\": 30462, \"base_qty\": 2},"
                + " {\"runlog\": \"MRP000001\", \"type\": \"1\", \"record_id\": 556,"
                + " \"mrpsrcreqbillentity\": \"mps_orderpoolmodel\", \"mrpsrcreqbillid\": 30462, \"base_qty\": 3}]}");
        Long logId = cps.startCPS(30001L, "mps_orderpoolmodel", Collections.singletonList(new Long[]{30462L, 30462L}),
                DemoHost.probePlan(CPSWriteBackOrderPoolReserveStep.class));
        assertEquals("MRP000001", DemoHost.ended(logId).getString("number"));
        assertEquals(0, new BigDecimal(5).compareTo(reservedQty(30462L)));
    }

    private DynamicObject runWorkOrder() {
        Long logId = cps.startCPS(30001L, "pom_mftorder", Collections.singletonList(new Long[]{30431L, 30432L}));
        DynamicObject log = DemoHost.ended(logId);
        assertEquals("B", log.getString("calculatestatus"), log.getString("errormsg"));
        return log;
    }

    private static DynamicObject step(DynamicObject log, String name) {
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            if (name.equals(step.getString("entrystep"))) {
                assertEquals("B", step.getString("entryresult"));
                return step;
            }
        }
        throw new AssertionError("no step " + name + " in " + DemoHost.stepNames(log));
    }

    /** Loads the entities into the store over the demo data. */
    private static void load(String entities) {
        DataStore.load(new ByteArrayInputStream(("{\"entities\": " + entities + "}").getBytes(StandardCharsets.UTF_8)));
    }

    /** Maps one more field of the source bill in the data source's field transfer. */
    private static void addTransferField(long transferId, String srcField, String tarField) {
        DynamicObject transfer = BusinessDataServiceHelper.loadSingle(transferId, "mrp_billfieldtransfer");
        DynamicObject entry = transfer.getDynamicObjectCollection("entryentity").addNew();
        entry.set("srcfield", srcField);
        entry.set("tarfield", tarField);
        SaveServiceHelper.save(new DynamicObject[]{transfer});
    }

    /** The rows the run inserted into the table, as the journal shows them. */
    private static List<String> sql(String table) {
        return Journal.entries("sql").stream().filter(e -> e.startsWith("INSERT INTO " + table + " "))
                .collect(Collectors.toList());
    }

    /** The fields of the first inserted row whose field has that value. */
    private static JSONObject row(List<String> rows, String field, String value) {
        for (String r : rows) {
            JSONObject fields = fields(r);
            if (value.equals(fields.getString(field))) {
                return fields;
            }
        }
        throw new AssertionError("no row with " + field + " " + value + " in " + rows);
    }

    /** The fields of a row the journal shows inserted. */
    private static JSONObject fields(String row) {
        return JSON.parseObject(row.substring(row.indexOf('{'), row.lastIndexOf('}') + 1));
    }

    private static BigDecimal reservedQty(long orderPoolId) throws SQLException {
        try (Connection conn = DB.connect();
             PreparedStatement ps = conn.prepareStatement("SELECT finvreserveqty FROM t_mps_orderpoolmodel WHERE fid = ?")) {
            ps.setLong(1, orderPoolId);
            try (ResultSet rs = ps.executeQuery()) {
                assertTrue(rs.next());
                return rs.getBigDecimal(1);
            }
        }
    }
}
