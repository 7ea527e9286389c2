/*
 * The four steps of the kitting business plan (CPSWIPSupply2Require, CalcNetDemand, CalcShortage,
 * CPSWriteBackOrderPoolReserveStep) in CPS runs as the host starts them on the demo data (plan
 * scheme 30001): work order MO-0001 (10 pumps; components 20 housings and 10 impellers against 15
 * and 10 in stock), and the order pool bills OP-0001 (6) and OP-0002 (3).
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.host.Journal;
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
    void calcNetDemandKitsTheWorkOrderAsFarAsItsComponentsAreInStock() {
        DynamicObject step = step(runWorkOrder(), "Kitting net demand");
        List<String> details = sql("t_mrp_cps_detailentry");
        assertEquals(step.getInt("entryprocessdata"), details.size());
        // 15 housings at 2 a pump: 7 of the 10 pumps are kitted.
        assertTrue(details.stream().anyMatch(d -> d.contains("\"demandbillno\":\"MO-0001\"")
                && d.contains("\"supplybillf7\":\"pom_mftorder\"") && d.contains("\"supplyqty\":7,")), details.toString());
    }

    @Test
    void calcShortageReportsTheShortageRowsOfTheRun() {
        DynamicObject step = step(runWorkOrder(), "Kitting shortage");
        List<String> shortages = sql("t_mrp_cps_shortageentry");
        assertEquals(4, step.getInt("entryprocessdata"));
        assertEquals(4, shortages.size());
        // The 3 pumps short, then the components that cover them.
        assertTrue(shortages.get(0).contains("\"material\":30201") && shortages.get(0).contains("\"demandqty\":3,"),
                shortages.get(0));
    }

    @Test
    void writeBackPutsTheReservationsOnTheOrderPoolBillsAndCallsTheStatusRule() throws SQLException {
        Long logId = cps.startCPS(30001L, "mps_orderpoolmodel",
                Arrays.asList(new Long[]{30461L, 30461L}, new Long[]{30462L, 30462L}));
        DynamicObject step = step(DemoHost.ended(logId), "Write reservations back to the order pool");
        assertEquals("已回写2条订单履约单预留信息。", step.getString("entrydetailmsg"));
        // OP-0001: 4 pumps from stock and 2 from MO-0001; OP-0002: 3 from MO-0001.
        assertEquals(0, new BigDecimal(6).compareTo(reservedQty(30461L)));
        assertEquals(0, new BigDecimal(3).compareTo(reservedQty(30462L)));
        assertEquals(Collections.singletonList(
                "mmc.mps.IStatusRuleExecuteService.executeStatusRule [2463974428451667968,[30461,30462]]"),
                Journal.entries("service"));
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

    /** The rows the run inserted into the table, as the journal shows them. */
    private static List<String> sql(String table) {
        return Journal.entries("sql").stream().filter(e -> e.startsWith("INSERT INTO " + table + " "))
                .collect(Collectors.toList());
    }

    private static BigDecimal reservedQty(long orderPoolId) throws SQLException {
        try (Connection conn = DB.connect();
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT finvreserveqty FROM t_mps_orderpoolmodel WHERE fid = " + orderPoolId)) {
            assertTrue(rs.next());
            return rs.getBigDecimal(1);
        }
    }
}
