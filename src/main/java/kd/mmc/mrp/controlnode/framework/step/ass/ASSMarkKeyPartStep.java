/*
 * Marks key parts on the assessment detail rows of the current run and records how many rows were
 * affected in dataAmount. The step returns silently outside a KDCloudASSEnv context. When the
 * key-part option is off, it logs that and stops. Otherwise an optional first pass sends this
 * run's unflagged detail materials, in batches, as events to worker resolvers and waits for all of
 * them. A second pass then keeps finding materials linked to key parts through replace plans and
 * marks them, until a query comes back empty or 999 rounds have run. Progress messages go to the
 * step log through lr.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMarkKeyPart4MftEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.utils.ASSUtil;

/**
 * 标记关键件<br>
 * 1。开启关键件刷新时，按明细物料分批标记关键件
 * 2。根据替代关系，更新关键件。
 */
public class ASSMarkKeyPartStep extends AbstractMRPStep {

    public ASSMarkKeyPartStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // Only the ASS environment carries the key-part switch, so other contexts leave without
        // writing any step log.
        if (!(this.ctx instanceof KDCloudASSEnv)) {
            return;
        }
        KDCloudASSEnv assCtx = (KDCloudASSEnv) this.ctx;
        if (!assCtx.isKeyPart()) {// 是否考虑关键件
            this.lr.updateStepLog("entrydetailmsg",
                ResManager.loadKDString("未开启“考虑关键物料”参数，无需标记关键件。", "ASSMarkKeyPartStep_0", "mmc-mrp-mservice-controlnode"));
            this.lr.saveStepLog(false);
            return;
        }
        // The config value must be a non-null Boolean, or the cast and unboxing throw.
        boolean keyPartRefresh = (boolean) this.ctx.getCfgValue(EnvCfgItem.KEY_PARTS_REFRESH);
        if (keyPartRefresh) {
            markKeyPart4Mft();
        }
        // This pass runs whether or not the refresh pass ran, so it starts from whatever key-part
        // flags the detail rows already carry.
        markKeyPart4ReplacePlan();// 已知关键件，根据替代关系找出所有替代关系中被标记的物料，并进行批量标记。（最多循环999次）
        this.lr.updateStepLog("entrydetailmsg",
            ResManager.loadKDString("关键件刷新完成。", "ASSMarkKeyPartStep_4", "mmc-mrp-mservice-controlnode"));
        this.lr.saveStepLog(false);

    }

    private void markKeyPart4Mft() {
        // 查询本次运算中尚未标记关键件的明细物料
        QFilter[] filters =
            new QFilter[] {new QFilter("caculatelog", "=", this.ctx.getRunLogNumber()), // 日志编号
                new QFilter("entryentity.iskeypart", "=", false), // 尚未标记关键件
            };
        DataSet dataSet =
            QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assdetail",
                "entryentity.material material", filters, null);
        // The same material can appear on many detail entries; without distinct it would be sent
        // in more than one batch and processed twice.
        dataSet = dataSet.distinct();// 去重
        // The counter is reset before any event is published, so the value read after
        // wait4Response counts only this pass.
        DefaultOnResponse defaultResolver = this.ctx.getMQManager().getOnResponse();
        defaultResolver.resetStatsCount("DETAIL_COUNT");
        IMRPEventManager manager = this.ctx.getService(IMRPEventManager.class);
        // Example: 2500 materials with a batch size of 1000 give events of 1000 and 1000 inside
        // the loop, and the block after the loop sends the last 500; a negative size makes the
        // ArrayList constructor throw.
        int batchSize = (int) this.ctx.getCfgValue(EnvCfgItem.ASS_SYNC_MFT_KEY_PART_BATCH);
        List<Long> batchMaterialIdList = new ArrayList<>(batchSize);
        for (Row row : dataSet) {
            Long materialId = row.getLong("material");
            batchMaterialIdList.add(materialId);
            if (batchMaterialIdList.size() >= batchSize) {
                MRPEvent event = createEvent(batchMaterialIdList);
                manager.publishCalcEvent(event);
                // The list can be reused right away because createEvent has already turned it into
                // a JSON string.
                batchMaterialIdList.clear();
            }
        }
        if (!batchMaterialIdList.isEmpty()) {
            MRPEvent event = createEvent(batchMaterialIdList);
            manager.publishCalcEvent(event);
            batchMaterialIdList.clear();
        }
        // Blocks until every published batch has answered, so the statistics read next are
        // complete.
        manager.wait4Response();
        this.dataAmount += defaultResolver.getStatsCount("DETAIL_COUNT");
    }

    private MRPEvent createEvent(List<Long> batchMaterialIdList) {
        MRPEvent event = new ASSMarkKeyPart4MftEvent();
        event.setMrpContextId(this.ctx.getMRPContextId());
        // The batch travels as a JSON array of Long ids under the material-id key.
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(batchMaterialIdList));
        return event;
    }

    /**
     * 已知关键件，根据替代关系找出所有替代关系中被标记的物料，并进行批量标记。（最多循环999次）
     */
    private void markKeyPart4ReplacePlan() {
        this.lr.updateStepLog("entrydetailmsg",
            ResManager.loadKDString("正在根据替代关系刷新关键件。", "ASSMarkKeyPartStep_3", "mmc-mrp-mservice-controlnode"));
        this.lr.saveStepLog(false);

        // With the post-increment, at most 999 rounds run; if materials are still returned after
        // that, the loop ends without marking them and without an error.
        int loopLimit = 999, loopCount = 0;// 最大循环次数 超过后不再处理
        List<Long> markMaterialIdList = queryMarkMaterialByReplacePlan();
        while (!markMaterialIdList.isEmpty() && loopCount++ < loopLimit) {// 不断重复执行上述步骤，直到查询到的物料为空
            // Each round re-queries after marking, so chains are resolved one link per round.
            this.dataAmount += ASSUtil.markKeyPartBatch(this.ctx, markMaterialIdList);
            markMaterialIdList = queryMarkMaterialByReplacePlan();
        }
    }

    /**
     * 根据替代关系查询哪些关键件替代了其他物料，需要将替换件也标记为关键件。<br>
     * 此处仍然要重复查询，因为存在AB替换件、BC替换件，C为关键件的情况，需要将A/B也标记为关键件
     */
    private List<Long> queryMarkMaterialByReplacePlan() {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("caculatelog", "=", this.ctx.getRunLogNumber()));
        // Entries with no replace plan are left out, so only entries that share a plan are grouped
        // together.
        filters.add(new QFilter("entryentity.replaceplan", ">", 0));// 有替代计划的明细分录都要被检查

        String selectFields = "entryentity.replaceplan replaceplan, entryentity.material material, entryentity.iskeypart iskeypart";
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_assdetail",
            selectFields, filters.toArray(new QFilter[0]), null);

        // 具有替代计划的明细分录（replaceplan>0），按替代计划检查其中的关键件，需要将替换件也标记为关键件
        RowMeta rowMeta = dataSet.getRowMeta();
        // A new AlgoX session is created on every call, once for each round of the loop.
        JobSession session = AlgoX.createSession("ASS_MARK_KEY_PART_4_REPLACE_PLAN");
        DataSetInput dataSetInput = new DataSetInput(dataSet);
        // The source RowMeta is given to the group function so it can read the grouped rows of
        // each replace plan by field name.
        DataSetX dataSetX = session.fromInput(dataSetInput);
        // 分组
        dataSetX = dataSetX.groupBy(new String[] {"replaceplan"}) // 分组字段
            .reduceGroup(new ASSFindNeedMarkKeyPartByReplacePlanFunction(rowMeta)); // 分组执行逻辑
        // 去重
        dataSetX =
            dataSetX.distinct(new String[] {"material"});// 去重
        // 读取匹配到的需要标记为关键件的物料id并返回
        Field outputField = new Field("material", DataType.LongType);
        // The output expects a single Long column named material, which is the shape left by the
        // distinct on material.
        RowMeta outputRowMeta = new RowMeta(new Field[] {outputField});
        DataSetOutput output = new DataSetOutput(outputRowMeta);
        dataSetX.output(output);
        try {
            // Commit blocks for up to two hours; both timeout types become a KDBizException with a
            // localized message, which ends the step.
            session.commit(2, TimeUnit.HOURS);// 提交任务
        } catch (CommitTimeoutException e) {
            throw new KDBizException(ResManager.loadKDString("查找替代关系中需要标记为关键件的物料：ALGOX任务提交超时。",
                "ASSMarkKeyPartStep_1", "mmc-mrp-mservice-controlnode"));
        } catch (RunningTimeoutException e) {
            throw new KDBizException(ResManager.loadKDString("查找替代关系中需要标记为关键件的物料：ALGOX任务执行超时。",
                "ASSMarkKeyPartStep_2", "mmc-mrp-mservice-controlnode"));
        }

        // 读取所有匹配的需要修改是否关键件物料
        String outputId = output.getId();
        // The result is read by output id only after a successful commit.
        dataSet = session.readDataSet(outputId);
        List<Long> markMaterialIds = new ArrayList<>();
        for (Row row : dataSet) {
            Long materialId = row.getLong("material");
            markMaterialIds.add(materialId);
        }
        // An empty list is what ends the loop in markKeyPart4ReplacePlan.
        return markMaterialIds;
    }

    @Override
    public String getStepDesc(Locale locale) {
        // The step gives no description.
        return null;
    }

}
