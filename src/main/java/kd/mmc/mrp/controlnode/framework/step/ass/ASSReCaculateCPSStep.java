/*
 * Recalculates the 齐套 data for the detail rows of a source run number and publishes the work as
 * batched events. Rows with isspecial true go first. They are grouped by llc from the highest
 * value down, and each level becomes its own sub-step that is fully awaited before the next level
 * starts. The remaining rows then go out as one more sub-step. Sub-step indexes pass through both
 * stages so they stay consecutive. Only after every event has finished are the source rows marked
 * as recalculated and the detail amounts refreshed.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRecaculateCPS4OrderEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSRecaculateCPSEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.ASSCreateMaterialDetailUtil;
import kd.mmc.mrp.utils.ASSUtil;

public class ASSReCaculateCPSStep extends AbstractMRPStep {
    public ASSReCaculateCPSStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("重算齐套数据", "ASSReCaculateCPSStep_0", "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {
        // Any context other than KDCloudASSEnv turns the whole step into a no-op, so nothing is
        // published, written back or updated.
        if(!(ctx instanceof KDCloudASSEnv)){
            return;
        }
        KDCloudASSEnv assCtx = (KDCloudASSEnv)ctx;
        // This head id is attached to every event under KEY_PO_HEAD_ID.
        long headId = ASSUtil.getMatDetailAftHeadIdFromCache(ctx);
        // Starts at -1 because each stage pre-increments before it creates a sub-step. With two
        // llc levels, the ordered stage uses 0 and 1 and returns 1, so the independent stage takes
        // 2. With no isspecial rows it returns -1 and the independent stage takes 0.
        int subStepIndex = -1;
        // 计算齐套：按层级顺序依次发送事件进行处理
        subStepIndex = publicEvt4Order(assCtx.getSrcRunLogNumber(), subStepIndex, headId);
        // 计算齐套：发送事件进行处理
        publishEvt4Independent(assCtx.getSrcRunLogNumber(), subStepIndex, headId);
        // 标记原运算号的供需明细已重算
        writeBackStatus();
        // 更新物料明细关键字段数据
        ASSCreateMaterialDetailUtil.updateDetailAmount(ctx, lr,true);
    }

    /**
     * 计算独立需求物料配套数据
     * @param srcRunLogNumber
     * @param subStepIndex
     * @param headId
     */
    private void publishEvt4Independent(String srcRunLogNumber, int subStepIndex, long headId) {
        // Counts every row read across all batches; this is the figure the sub-step reports as
        // processed.
        int subCount = 0;
        long start = System.currentTimeMillis();
        lr.createSubStepLog(++subStepIndex, ResManager.loadKDString("计算独立需求", "ASSReCaculateCPSStep_3",
                "mmc-mrp-mservice-controlnode"), stepIdx);
        // 查询非关联需求的数据，分批发送事件进行计算
        QFilter[] filters = {new QFilter("billno", "=", srcRunLogNumber),
                new QFilter("entryentity.isspecial", "=", Boolean.FALSE)};
        String selectFields = "entryentity.id entryid";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_after",
                selectFields, filters, null);
        // 获取批量条数
        int batchSize = (int)ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        // A batch is sent once it reaches batchSize. With batchSize 3 and 7 rows, events of 3, 3
        // and 1 ids go out. A configured value of 0 makes each row its own event.
        List<Long> entryIdList = new ArrayList<>(batchSize);
        for(Row row : dataSet){
            Long entryId = row.getLong("entryid");
            entryIdList.add(entryId);
            subCount++;
            if(entryIdList.size() >= batchSize){
                MRPEvent event = createEvent(entryIdList, subStepIndex, headId);
                ctx.runTask(event);
                // createEvent has already turned the ids into a JSON string, so clearing the list
                // for reuse does not change the batch that was sent.
                entryIdList.clear();
            }
        }
        // Sends the last partial batch. If the query returns no rows nothing is sent, but the
        // sub-step is still created and closed with a count of 0.
        if(!entryIdList.isEmpty()){
            MRPEvent event = createEvent(entryIdList, subStepIndex, headId);
            ctx.runTask(event);
            entryIdList.clear();
        }
        updateStepLogAftPubEvt(subStepIndex, subCount, start);
    }

    /**
     * 查询有内部关联需求的行数据，按层级分批发送事件进行计算。
     * @param srcRunLogNumber
     * @param subStepIndex
     * @return
     */
    private int publicEvt4Order(String srcRunLogNumber, int subStepIndex, long headId) {
        // 查询有内部关联的数据，并按照层级排序
        QFilter[] filters = {new QFilter("billno", "=", srcRunLogNumber),
                new QFilter("entryentity.isspecial", "=", Boolean.TRUE)};
        // 按层级处理，每层分批发送事件
        String selectFields = "entryentity.id entryid, entryentity.llc llc";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_after",
                selectFields, filters, null);
        // The cast to Integer lets rows sort by level with the highest llc first. Rows of equal
        // level end up adjacent, which the level-change check below depends on.
        dataSet = dataSet.select("entryid, cast(llc as Integer) as llc").orderBy(new String[]{"llc desc"});
        // 获取批量条数
        int batchSize = (int)ctx.getCfgValue(EnvCfgItem.ASS_MATERIAL_DETAIL_CALC_EVENT_BATCH);
        // Records whether any level sub-step was opened, so the final send and log update are
        // skipped when there are no isspecial rows.
        boolean existStep = false;
        // -1 means no level has been seen yet, so the first row opens a sub-step without closing a
        // previous one.
        int preLlc = -1;
        int subCount = 0;
        long start = System.currentTimeMillis();
        List<String> entryIdList = new ArrayList<>(batchSize);
        for(Row row : dataSet){
            // 层级变化时，先处理完上一层剩余数据，再生成新的子步骤
            Integer llc = row.getInteger("llc");
            // On a level change, the previous level's leftover ids are sent and awaited before the
            // next sub-step opens, so two levels are never in flight together. For example, llc
            // values 3, 3, 2 give a level-3 sub-step with two ids, a wait, then a level-2
            // sub-step.
            if(preLlc != llc){
                if(preLlc != -1){
                    if(!entryIdList.isEmpty()){
                        MRPEvent event = createOrderEvent(entryIdList, subStepIndex, headId);
                        ctx.runTask(event);
                        entryIdList.clear();
                    }
                    updateStepLogAftPubEvt(subStepIndex, subCount, start);
                }
                // 生成子步骤
                lr.createSubStepLog(++subStepIndex, String.format(ResManager.loadKDString("计算第%s层工单齐套数据。",
                        "ASSReCaculateCPSStep_4", "mmc-mrp-mservice-controlnode"), llc), stepIdx);
                preLlc = llc;
                subCount = 0;
                existStep = true;
                start = System.currentTimeMillis();
            }
            // Ids are read as strings here, unlike the Long ids of the independent stage, and are
            // serialized that way.
            String entryId = row.getString("entryid");
            entryIdList.add(entryId);
            subCount++;
            if(entryIdList.size() >= batchSize){
                MRPEvent event = createOrderEvent(entryIdList, subStepIndex, headId);
                ctx.runTask(event);
                entryIdList.clear();
            }
        }
        // Closes the last level, which the loop itself never closes.
        if(existStep){
            if(!entryIdList.isEmpty()){
                MRPEvent event = createOrderEvent(entryIdList, subStepIndex, headId);
                ctx.runTask(event);
                entryIdList.clear();
            }
            updateStepLogAftPubEvt(subStepIndex, subCount, start);
        }
        // Returns the index of the last sub-step created, or the input unchanged when no level was
        // found.
        return subStepIndex;
    }

    /**
     * 计算齐套事件：按层进行计算，有上下层级关系的不可以并发计算
     * @param entryIdList 入参为供需明细分录id
     * @return
     */
    private MRPEvent createOrderEvent(List<String> entryIdList, int subStepIndex, long headId) {
        // Takes the same parameters as createEvent but builds an ASSRecaculateCPS4OrderEvent and
        // carries String ids.
        MRPEvent event = new ASSRecaculateCPS4OrderEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        // 数据量太大的时候，仅放主键id，计算时，再去拿数据。减少对带宽的影响
        String entryIdStr = SerializationUtils.toJsonString(entryIdList);
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, entryIdStr);
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(headId));
        event.setRecorder(lr);
        event.setSubStepIdx(subStepIndex);
        return event;
    }

    /**
     * 事件发送完成更新一次，当前步骤日志状态
     * @param subStepIndex
     * @param subCount
     * @param start
     */
    private void updateStepLogAftPubEvt(int subStepIndex, int subCount, long start) {
        // Runs once per sub-step after all its events are dispatched. It first reports subCount as
        // remaining and saves the log, then waits, then adds subCount to dataAmount and marks the
        // sub-step FINISHED.
        lr.updateSubStepLog(subStepIndex, "entrydetailmsg", String.format(ResManager.loadKDString("剩余计算事件：%s",
                "ASSReCaculateCPSStep_5", "mmc-mrp-mservice-controlnode"), subCount));
        lr.updateSubStepLog(subStepIndex, "entryprocessdata", subCount);
        lr.saveStepLog(false);
        // 等待事件处理完成
        ctx.wait4Response();
        // 累计处理数据量
        dataAmount += subCount;
        lr.updateSubStepLog(subStepIndex, "entrydetailmsg", ResManager.loadKDString("剩余计算事件：0",
                "ASSReCaculateCPSStep_6", "mmc-mrp-mservice-controlnode"));
        // Elapsed time since the sub-step started, in minutes: 90,000 ms gives 1.5.
        double time = (System.currentTimeMillis() - start) / 1000d / 60d;
        lr.updateSubStepLog(subStepIndex, "entryoperatmin", time);
        lr.updateSubStepLog(subStepIndex, "entryresult", MRPExecuteStatus.FINISHED.getAlias());
    }

    /**
     * 回写原运算号供需明细的重算日期和重算标识
     */
    private void writeBackStatus() {
        if(!(ctx instanceof KDCloudASSEnv)){
            return;
        }
        KDCloudASSEnv assCtx = (KDCloudASSEnv)ctx;
        String srcRunLogNumber = assCtx.getSrcRunLogNumber();
        DynamicObject runLog = assCtx.getRunLog();
        Date startDate = runLog.getDate("startdate");
        // A missing startdate writes null into frecalcdate instead of failing.
        Timestamp planDateTime = startDate == null ? null : new Timestamp(startDate.getTime());
        // Marks every row of the source run number, whatever its isspecial value.
        String sql = "update t_mrp_materialdetailaf set frecalcdate = ?, fisrecalc = '1' where fbillno = ?;";
        DB.execute(DBRoute.of("scm"), sql, new Object[]{planDateTime, srcRunLogNumber});
    }

    /**
     * 创建计算事件：计算齐套数据事件
     * @param entryIdList 供需明细分录id
     * @param subStepIndex
     * @return
     */
    private MRPEvent createEvent(List<Long> entryIdList, int subStepIndex , long headId) {
        MRPEvent ret = new ASSRecaculateCPSEvent();
        ret.setMrpContextId(ctx.getMRPContextId());
        // 数据量太大的时候，仅放主键id，计算时，再去拿数据。减少对带宽的影响
        String entryIdStr = SerializationUtils.toJsonString(entryIdList);
        ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, entryIdStr);
        ret.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(headId));
        ret.setRecorder(lr);
        ret.setSubStepIdx(subStepIndex);
        return ret;
    }
}
