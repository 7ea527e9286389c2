/*
 * Test helper doing the host's part: loads stubs/data/demo.json into a fresh store, sets the
 * current user and starts the app, then gives the run logs and step names the tests look at, and
 * business plans running test steps.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Journal;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.mservice.appstart.MrpAppStarter;
import kd.sdk.mmc.mrp.IMRPRunnerSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

final class DemoHost {

    static final String LOG = "mrp_caculate_log";

    private DemoHost() {
    }

    /** A fresh store with the demo data and the started app; returns the MRP SDK. */
    static IMRPRunnerSdk start() {
        DataStore.clear();
        DataStore.loadDefault();
        Journal.clear();
        RequestContext.setCurrUser(11L);
        new MrpAppStarter().start();
        return MrpInitializer.iMRPRunnerSdk;
    }

    /** The run log as the host hands it to a service. */
    static DynamicObject log(long id) {
        return BusinessDataServiceHelper.loadSingle(id, LOG);
    }

    /** The stored run log once the background runs have ended. */
    static DynamicObject ended(Object id) {
        assertTrue(ThreadPools.awaitIdle(30_000L), "background runs did not end");
        return BusinessDataServiceHelper.loadSingle(id, LOG);
    }

    static List<String> stepNames(DynamicObject log) {
        List<String> names = new ArrayList<>();
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            names.add(step.getString("entrystep"));
        }
        return names;
    }

    /** A business plan of one node running ProbeStep; returns its id. */
    static long probePlan() {
        return probePlan(ProbeStep.class);
    }

    /** A business plan of one node running that step class; returns its id. */
    static long probePlan(Class<?> step) {
        return plan("<root><mxCell id=\"p1\" vertex=\"1\"/></root>",
                "{\"p1\": {\"algomodel\": \"" + algorithm(step) + "\"}}");
    }

    /** Registers the step class in the algorithm registry under its simple name; returns the id. */
    static Object algorithm(Class<?> step) {
        DynamicObject algo = BusinessDataServiceHelper.newDynamicObject("mrp_algoregister");
        algo.set("name", step.getSimpleName());
        algo.set("algoimpletcalss", step.getName());
        SaveServiceHelper.save(new DynamicObject[]{algo});
        return algo.getPkValue();
    }

    /** A business plan of that diagram and cell data; returns its id. */
    static long plan(String xml, String cellsData) {
        DynamicObject plan = BusinessDataServiceHelper.newDynamicObject("mrp_businessplan");
        plan.set("xml_tag", xml);
        plan.set("cellsdata_tag", cellsData);
        SaveServiceHelper.save(new DynamicObject[]{plan});
        return plan.getLong("id");
    }
}
