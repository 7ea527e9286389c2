/*
 * The log recorder of a run: keeps the step entries on the run log object itself (entry
 * collection "entryentity", each step row with its sub-step rows under "subentryentity") and
 * saves the whole log through SaveServiceHelper. All recorders of a run share the run log and
 * lock on it.
 */
package kd.mmc.mrp.framework;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class MRPExecuteLogRecorder implements IMRPExecuteLogRecorder {

    private static final String ENTRY = "entryentity";
    private static final String SUB_ENTRY = "subentryentity";
    private static final String SEQ = "entryseq";
    private static final String DESC = "entrystep";

    /** The step each thread runs: {context id, step index}, set when a step creates its entry. */
    private static final ThreadLocal<Object[]> CURRENT_STEP = new ThreadLocal<>();

    private final DynamicObject runLog;
    private final String ctxId;
    /** Null until bound: then the step the calling thread runs, or the last step created. */
    private Integer logIdx;

    public MRPExecuteLogRecorder(IMRPEnvProvider ctx) {
        this.runLog = ctx.getRunLog();
        this.ctxId = ctx.getMRPContextId();
        Object[] cur = CURRENT_STEP.get();
        if (cur != null && ctxId.equals(cur[0])) {
            logIdx = (Integer) cur[1];
        }
    }

    @Override
    public void initMRPRunLog() {
        synchronized (runLog) {
            runLog.getDynamicObjectCollection(ENTRY).clear();
            runLog.set("calculatestatus", MRPExecuteStatus.RUNNING.getAlias());
            runLog.set("calculatepro", BigDecimal.ZERO);
            runLog.set("errormsg", null);
            runLog.set("enddate", null);
            SaveServiceHelper.save(new DynamicObject[]{runLog});
        }
    }

    @Override
    public void createStepLog(int stepIdx, String desc, int percent) {
        logIdx = stepIdx;
        CURRENT_STEP.set(new Object[]{ctxId, stepIdx});
        synchronized (runLog) {
            DynamicObject row = runLog.getDynamicObjectCollection(ENTRY).addNew();
            row.set(SEQ, stepIdx);
            row.set(DESC, desc);
            row.set("entryresult", MRPExecuteStatus.RUNNING.getAlias());
            row.set("entrypercent", percent);
            row.set("entrystarttime", new Date());
            BigDecimal pro = runLog.getBigDecimal("calculatepro");
            if (pro == null || pro.intValue() < percent) {
                runLog.set("calculatepro", BigDecimal.valueOf(percent));
            }
        }
    }

    @Override
    public int getLogIdx() {
        if (logIdx != null) {
            return logIdx;
        }
        Object[] cur = CURRENT_STEP.get();
        if (cur != null && ctxId.equals(cur[0])) {
            return (Integer) cur[1];
        }
        // Not bound and not on a step's thread: the last step created.
        int last = 0;
        synchronized (runLog) {
            for (DynamicObject row : runLog.getDynamicObjectCollection(ENTRY)) {
                last = Math.max(last, seq(row));
            }
        }
        return last;
    }

    @Override
    public void updateStepLog(String field, Object value) {
        synchronized (runLog) {
            DynamicObject row = findRow(runLog.getDynamicObjectCollection(ENTRY), getLogIdx());
            if (row != null) {
                row.set(field, value);
            }
        }
    }

    @Override
    public void createSubStepLog(int subStepIdx, String desc, int stepIdx) {
        synchronized (runLog) {
            DynamicObject row = findRow(runLog.getDynamicObjectCollection(ENTRY), stepIdx);
            if (row == null) {
                return;
            }
            DynamicObject sub = row.getDynamicObjectCollection(SUB_ENTRY).addNew();
            sub.set(SEQ, subStepIdx);
            sub.set(DESC, desc);
            sub.set("entryresult", MRPExecuteStatus.RUNNING.getAlias());
        }
    }

    @Override
    public void updateSubStepLog(int subStepIdx, String field, Object value) {
        synchronized (runLog) {
            DynamicObject row = findRow(runLog.getDynamicObjectCollection(ENTRY), getLogIdx());
            DynamicObject sub = row == null ? null : findRow(row.getDynamicObjectCollection(SUB_ENTRY), subStepIdx);
            if (sub != null) {
                sub.set(field, value);
            }
        }
    }

    @Override
    public void saveStepLog(boolean end) {
        synchronized (runLog) {
            save();
        }
    }

    @Override
    public void endRunLog(MRPExecuteStatus status, String message) {
        synchronized (runLog) {
            runLog.set("calculatestatus", status.getAlias());
            if (status == MRPExecuteStatus.FINISHED) {
                runLog.set("calculatepro", BigDecimal.valueOf(100));
            }
            runLog.set("errormsg", message);
            runLog.set("enddate", new Date());
            save();
        }
    }

    /** Saves the log; a stop requested meanwhile (the stored status) is kept, not overwritten. */
    private void save() {
        String running = MRPExecuteStatus.RUNNING.getAlias();
        String stop = MRPExecuteStatus.MANU_STOP.getAlias();
        if (running.equals(runLog.getString("calculatestatus")) && stop.equals(getStoredStatus(runLog))) {
            runLog.set("calculatestatus", stop);
        }
        SaveServiceHelper.save(new DynamicObject[]{runLog});
    }

    /** The calculatestatus of the stored run log, null when it is not stored. */
    public static String getStoredStatus(DynamicObject runLog) {
        Object id = runLog.getPkValue();
        if (id == null) {
            return null;
        }
        DynamicObject stored = QueryServiceHelper.queryOne(runLog.getEntityName(), "calculatestatus",
                new QFilter[]{new QFilter("id", "=", id)});
        return stored == null ? null : stored.getString("calculatestatus");
    }

    private static int seq(DynamicObject row) {
        Object seq = row.get(SEQ);
        return seq instanceof Number ? ((Number) seq).intValue() : -1;
    }

    /** The last row with that index (a step logged twice keeps its latest entry). */
    private static DynamicObject findRow(DynamicObjectCollection rows, int idx) {
        DynamicObject found = null;
        for (DynamicObject row : rows) {
            if (seq(row) == idx) {
                found = row;
            }
        }
        return found;
    }
}
