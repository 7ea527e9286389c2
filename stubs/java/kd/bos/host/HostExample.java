/*
 * The host example, standing in for the platform that loads the app: it loads a data file into the
 * store (stubs/data/demo.json, or the file named with --data FILE), sets the current user, starts
 * the app through MrpAppStarter, calls the one service method named on the command line, waits for
 * the background runs to end and prints what the call returned, the run logs it touched with their
 * step entries, and the Journal: events the calc node got, records saved, SQL writes and service
 * calls.
 *
 * Usage: [--data FILE] <method> <args...>, e.g. "mrpStarter 2001"; see README.md for each method.
 */
package kd.bos.host;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.step.allocat.AllocSaveDetailsToCache;
import kd.mmc.mrp.controlnode.framework.step.allocat.MRPAllocDataBalanceResolver;
import kd.mmc.mrp.controlnode.framework.step.ass.ASSReCaculateCPS;
import kd.mmc.mrp.controlnode.mservice.appstart.MrpAppStarter;
import kd.mmc.mrp.controlnode.mservice.mrp.AssRunnerServiceImpl;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPDataBalanceEvent;
import kd.mmc.mrp.integrate.MRPDataLoader;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.utils.CreateMrpLogUtils;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.sdk.mmc.mrp.IMRPRunnerSdk;
import kd.sdk.mmc.mrp.IRunCPSServiceSdk;
import kd.sdk.mmc.mrp.MrpInitializer;

public class HostExample {

    /** The demo planner every request runs as. */
    private static final long USER_ID = 11L;

    private static final long WAIT_MILLIS = 120_000L;

    /** Entry fields that rowText shows up front or leaves out. */
    private static final Set<String> SHOWN = new LinkedHashSet<>(Arrays.asList("id", "entryseq", "entrystep",
            "entryresult", "entrypercent", "entrystarttime", "entryendtime"));

    /** Ids of the run logs the call touched, in order. */
    private static final Set<Object> touchedLogs = new LinkedHashSet<>();

    public static void main(String[] args) throws Exception {
        List<String> list = new ArrayList<>(Arrays.asList(args));
        if (list.size() >= 2 && "--data".equals(list.get(0))) {
            try (InputStream in = new FileInputStream(list.get(1))) {
                DataStore.load(in);
            }
            list = list.subList(2, list.size());
        } else {
            DataStore.loadDefault();
        }
        if (list.isEmpty()) {
            System.out.println("usage: [--data FILE] <service method> <args...> (see README.md)");
            return;
        }
        RequestContext.setCurrUser(USER_ID);
        new MrpAppStarter().start();

        String method = list.get(0);
        String[] a = list.subList(1, list.size()).toArray(new String[0]);
        System.out.println("== call: " + String.join(" ", list));
        try {
            Object result = call(method, a);
            System.out.println("returned: " + (result == null ? "(nothing)" : JSON.toJSONString(result)));
            noteLogIds(result);
        } catch (Exception e) {
            System.out.println("call failed: " + e);
        }
        if (!ThreadPools.awaitIdle(WAIT_MILLIS)) {
            System.out.println("(background runs still going after " + WAIT_MILLIS / 1000 + " s)");
        }
        for (Object id : touchedLogs) {
            printRunLog(id);
        }
        printJournal("event", "events the calc node got");
        printJournal("save", "records saved");
        printJournal("sql", "SQL writes");
        printJournal("service", "service calls");
    }

    /** Calls the service method with the command-line arguments; returns what it returned. */
    private static Object call(String method, String[] a) {
        IMRPRunnerSdk mrp = MrpInitializer.iMRPRunnerSdk;
        IRunCPSServiceSdk cps = MrpInitializer.iRunCPSServiceSdk;
        switch (method) {
            case "mrpStarter":
                mrp.mrpStarter(runLog(a[0]));
                return null;
            case "pomStarter":
                mrp.pomStarter(runLog(a[0]));
                return null;
            case "mrpStarterByBizPlan":
                mrp.mrpStarterByBizPlan(runLog(a[0]), num(a[1]));
                return null;
            case "mrpStarterNoRunLog":
                return mrp.mrpStarterNoRunLog(num(a[0]), num(a[1]), num(a[2]), flag(a, 3), opt(a, 4), opt(a, 5),
                        flag(a, 6), flag(a, 7));
            case "clearMutexByPlanId":
                mrp.clearMutexByPlanId(a[0], a[1]);
                return null;
            case "batchClearMutexByPlanId":
                Map<String, String> idNameMap = new LinkedHashMap<>();
                for (String pair : a) {
                    String[] kv = pair.split("=", 2);
                    idNameMap.put(kv[0], kv[1]);
                }
                mrp.batchClearMutexByPlanId(idNameMap);
                return null;
            case "startCPS":
                return a.length > 3 ? cps.startCPS(num(a[0]), a[1], ids(a[2]), num(a[3]))
                        : cps.startCPS(num(a[0]), a[1], ids(a[2]));
            case "startCPSUpdate":
                return cps.startCPSUpdate(num(a[0]), a[1], ids(a[2]), JSON.parseObject(a[3]), Boolean.parseBoolean(a[4]));
            case "startCPSMutitype":
                Map<String, List<Long[]>> entityIds = new LinkedHashMap<>();
                for (int i = 3; i < a.length; i++) {
                    String[] kv = a[i].split("=", 2);
                    entityIds.put(kv[0], ids(kv[1]));
                }
                return cps.startCPSMutitype(num(a[0]), entityIds, JSON.parseObject(a[1]), Boolean.parseBoolean(a[2]));
            case "queryLogStatus":
                touchedLogs.add(num(a[0]));
                return cps.queryLogStatus(num(a[0]));
            case "assStarter":
                return a.length > 3 ? new AssRunnerServiceImpl().assStarter(num(a[0]), num(a[1]), num(a[2]), num(a[3]))
                        : new AssRunnerServiceImpl().assStarter(num(a[0]), num(a[1]), num(a[2]));
            case "assReCalc":
                return assReCalc(num(a[0]));
            case "allocBalance":
                return allocBalance(num(a[0]), a[1]);
            default:
                throw new IllegalArgumentException("unknown service method: " + method);
        }
    }

    /**
     * assReCalc <logId>: the recalculation of an assessment run, as the platform's recalculate
     * action starts it: the ASSReCaculateCPS runner on the environment of that run log.
     */
    private static Object assReCalc(Long logId) {
        touchedLogs.add(logId);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(logId, "mrp_assmaterial_log");
        new ASSReCaculateCPS().run(MRPIntegrateFactory.createMRPEnv(log));
        return null;
    }

    /**
     * allocBalance <runLogId> <materialId>: the allocation balance of one material as a calc node
     * takes it in a run: the environment of the run log with the run's data loaded (as MRPMRunStart
     * loads it), and an event naming MRPAllocDataBalanceResolver published through its event
     * manager. Answers the run's cached "allocationplans" count and the event's cached detail rows.
     */
    private static Object allocBalance(Long logId, String materialId) {
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(
                BusinessDataServiceHelper.loadSingle(logId, CreateMrpLogUtils.LOG_ENTITY));
        new MRPDataLoader(env).load();
        MRPDataBalanceEvent event = new MRPDataBalanceEvent();
        event.setMrpContextId(env.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, materialId);
        event.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, MRPAllocDataBalanceResolver.class.getName());
        env.runTask(event);
        env.wait4Response();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("allocationplans", MRPCacheManager.getInst().getData(env, "allocationplans"));
        out.put("details", JSON.parseArray(MRPCacheManager.getInst().getSubData(env,
                AllocSaveDetailsToCache.KEY_PREFIX + materialId, event.getEventId())));
        return out;
    }

    /** The run log with this id as the MRP services expect it (the calculation log). */
    private static DynamicObject runLog(String id) {
        touchedLogs.add(num(id));
        DynamicObject log = BusinessDataServiceHelper.loadSingle(num(id), CreateMrpLogUtils.LOG_ENTITY);
        if (log == null) {
            throw new IllegalArgumentException("no " + CreateMrpLogUtils.LOG_ENTITY + " with id " + id);
        }
        return log;
    }

    /** A log id in the result: a Long (CPS) or the "logId" of a result map. */
    private static void noteLogIds(Object result) {
        if (result instanceof Long) {
            touchedLogs.add(result);
        } else if (result instanceof Map && ((Map<?, ?>) result).get("logId") != null) {
            touchedLogs.add(((Map<?, ?>) result).get("logId"));
        }
    }

    private static Long num(String s) {
        return "null".equals(s) ? null : Long.valueOf(s);
    }

    private static Long opt(String[] a, int i) {
        return a.length > i ? num(a[i]) : null;
    }

    private static Boolean flag(String[] a, int i) {
        return a.length > i ? Boolean.valueOf(a[i]) : Boolean.FALSE;
    }

    /** "billId:entryId[:priority],..." as the id arrays of the CPS services. */
    private static List<Long[]> ids(String text) {
        List<Long[]> list = new ArrayList<>();
        for (String item : text.split(",")) {
            String[] parts = item.split(":");
            Long[] arr = new Long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                arr[i] = num(parts[i]);
            }
            list.add(arr);
        }
        return list;
    }

    private static void printRunLog(Object id) {
        DynamicObject log = DataStore.findById(id);
        if (log == null) {
            System.out.println("== run log " + id + ": not in the store");
            return;
        }
        System.out.println("== run log " + id + " (" + log.getEntityName() + ") " + log.getString("number"));
        System.out.println("status: " + statusText(log.getString("calculatestatus")) + ", progress: "
                + log.getBigDecimal("calculatepro").stripTrailingZeros().toPlainString() + "%"
                + ", message: " + (log.getString("errormsg") == null ? "-" : log.getString("errormsg")));
        for (DynamicObject step : log.getDynamicObjectCollection("entryentity")) {
            System.out.println("  " + rowText(step));
            for (DynamicObject sub : step.getDynamicObjectCollection("subentryentity")) {
                System.out.println("      " + rowText(sub));
            }
        }
    }

    /** "seq name: result, percent%" and the entry's other fields, without ids and times. */
    private static String rowText(DynamicObject row) {
        StringBuilder sb = new StringBuilder();
        sb.append(row.getString("entryseq")).append(' ').append(row.getString("entrystep")).append(": ")
                .append(statusText(row.getString("entryresult")));
        if (row.get("entrypercent") != null) {
            sb.append(", ").append(row.getString("entrypercent")).append('%');
        }
        for (String prop : row.getPropertyNames()) {
            Object v = row.get(prop);
            if (!SHOWN.contains(prop) && v != null && !(v instanceof DynamicObjectCollection)) {
                sb.append(", ").append(prop).append('=').append(Values.toStr(v));
            }
        }
        return sb.toString();
    }

    private static String statusText(String alias) {
        for (MRPExecuteStatus status : MRPExecuteStatus.values()) {
            if (status.getAlias().equals(alias)) {
                return alias + " (" + status.name() + ")";
            }
        }
        return alias == null ? "-" : alias;
    }

    /** The entries of the kind; a run of equal entries (a run log saved step by step) as one line. */
    private static void printJournal(String kind, String title) {
        List<String> entries = Journal.entries(kind);
        System.out.println("== " + title + " (" + kind + "): " + entries.size());
        for (int i = 0, n; i < entries.size(); i += n) {
            n = 1;
            while (i + n < entries.size() && entries.get(i + n).equals(entries.get(i))) {
                n++;
            }
            System.out.println("  " + entries.get(i) + (n > 1 ? " (x" + n + ")" : ""));
        }
    }
}
