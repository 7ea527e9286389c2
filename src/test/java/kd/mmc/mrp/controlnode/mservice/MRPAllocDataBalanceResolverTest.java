/*
 * The allocation balance (MRPAllocDataBalanceResolver) as a run's calc node takes it: the
 * environment of demo run log 10501 with its data loaded as MRPMRunStart loads it, and an event
 * naming the resolver published through the run's event manager.
 */
package kd.mmc.mrp.controlnode.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Journal;
import kd.bos.host.Values;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mrp.controlnode.framework.step.allocat.MRPAllocDataBalanceResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.MRPDataLoader;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * Each test calls runEnv, which restarts the demo host and so clears the store and the journal
 * before the run's data is loaded into a new environment.
 */
class MRPAllocDataBalanceResolverTest {

    /**
     * The cache manager is one shared instance; each read and write below passes env, so entries
     * are looked up through that run's environment.
     */
    private static final MRPCacheManager CACHE = MRPCacheManager.getInst();

    @Test
    void balanceSavesAllocationPlanAndCachesDetails() {
        IMRPEnvProvider env = runEnv();
        // a second cached requirement of 10101 (after 10302 in table order): dated earlier, no supply org
        String keysKey = MRPRuntimeConsts.getMaterialKey4Require(env.getMRPContextId(), "10101");
        // The key list for material 10101's requirements is a JSON array of sub-data keys; it is
        // edited and written back at the end of the setup so the resolver sees the added
        // requirement.
        List<String> keys = JSON.parseArray(CACHE.getData(env, keysKey), String.class);
        // The first row of the first requirement group serves as a template, so the new
        // requirement has every column in the layout the loader cached.
        Object[] row = JSON.parseArray(CACHE.getSubData(env, "require-10101", keys.get(0)), Object[].class).get(0);
        // Columns are found by field name through the requirement data's index map, so the edits
        // below do not depend on column order.
        Map<String, Integer> col = env.requireDatas().getColIdx();
        row[col.get(RequireField.BILLENTRYID.getName())] = 99L;
        row[col.get(RequireField.QTY.getName())] = 2;
        // The date is stored as epoch milliseconds, the same form as the loaded rows.
        row[col.get(RequireField.DATE.getName())] = Values.parseDate("2024-06-10").getTime();
        row[col.get(RequireField.SUPPLYORGUNIT.getName())] = null;
        // The new key differs from the loaded one, so it adds a second requirement instead of
        // replacing the first.
        String key = MRPRuntimeConsts.getDataKey("10211", "earlier", "");
        CACHE.putSubData(env, "require-10101", key, JSON.toJSONString(Collections.singletonList(row)));
        keys.add(key);
        CACHE.putData(env, keysKey, JSON.toJSONString(keys));
        // The plan counter starts at 5; the test expects 6 after one saved plan.
        CACHE.putData(env, "allocationplans", "5");

        MRPEvent event = publish(env, "10101");

        // stock 10321 (3) goes to the earlier requirement first; both in org 10010, so one plan
        DynamicObject plan = BusinessDataServiceHelper.loadSingle("mrp_allocationplan",
            new QFilter[] {new QFilter("runlog", "=", 10501L)});
        assertEquals(10101L, plan.getLong("material"));
        assertEquals(10010L, plan.getLong("outorg"));
        assertEquals(10010L, plan.getLong("inorg"));
        List<String> entries = new ArrayList<>();
        for (DynamicObject e : plan.getDynamicObjectCollection("entryentity")) {
            // Each entry becomes "requirement entry:supply entry:quantity", with the quantity cut
            // to an int, e.g. "99:10321:2".
            entries.add(e.getLong("reqbillentryid") + ":" + e.getLong("supbillentryid") + ":" + e.getBigDecimal("qty").intValue());
        }
        // Stock 10321 holds 3: the earlier requirement 99 takes 2 and 10302 gets the 1 that is
        // left.
        assertEquals(List.of("99:10321:2", "10302:10321:1"), entries);
        assertEquals("6", CACHE.getData(env, "allocationplans"));
        // Allocation details are cached per material, under the id of the event that produced
        // them.
        String details = CACHE.getSubData(env, "allocdetail-10101", event.getEventId());
        assertEquals(2, JSON.parseArray(details).size(), details);
    }

    @Test
    void materialWithoutSupplySavesNothing() {
        IMRPEnvProvider env = runEnv();
        publish(env, "10102");
        assertTrue(Journal.entries("save").isEmpty(), Journal.entries("save").toString());
        // The counter was never set in this test, so it staying null shows the resolver did not
        // touch it.
        assertNull(CACHE.getData(env, "allocationplans"));
        assertTrue(CACHE.getSubDataMap(env, "allocdetail-10102").isEmpty());
    }

    /** The environment of run log 10501 with the run's data loaded. */
    private static IMRPEnvProvider runEnv() {
        DemoHost.start();
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(DemoHost.log(10501));
        new MRPDataLoader(env).load();
        return env;
    }

    /** Publishes an event naming the resolver for the material and waits for its answer. */
    private static MRPEvent publish(IMRPEnvProvider env, String materialId) {
        MRPEvent event = new MRPDataBalanceEvent();
        event.setMrpContextId(env.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        // The event names the resolver class by its full name, and that class handles the balance
        // for this material.
        event.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, MRPAllocDataBalanceResolver.class.getName());
        // runTask hands the event to the run, and wait4Response blocks until it is answered, so
        // the assertions see the resolver's results.
        env.runTask(event);
        env.wait4Response();
        return event;
    }
}
