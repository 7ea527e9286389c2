/*
 * Builds the material shortage summary for an ASS run by fanning work out to calculation workers
 * over the MRP message queue. It first deletes earlier summary rows for this run, converts the
 * week columns derived from the plan date into slash-free date pairs, and stores them in the run's
 * distributed store. It then collects the materials that have a purchase shortage and splits them
 * into batches. For each batch it publishes one event per sum type, A to E. After every event has
 * answered, it counts the rows now in mrp_materialassshorttpl.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMaterialtAssshortEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public class ASSMaterialAssshortStep extends AbstractMRPStep {

    public ASSMaterialAssshortStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("生成物料欠料汇总数据", "ASSMaterialAssshortStep_0",
                "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {
        DynamicObject runLog = ctx.getRunLog();
        String entityname = "mrp_materialdetail_before";
        Date date = runLog.getDate("plandate");
        // A recalculation reads the "after" detail entity and switches runLog to the source run's
        // log, so every later id filter uses the source run id; the plan date was already read
        // from the current log.
        if (runLog.getBoolean("isrecalc")) {
            entityname = "mrp_materialdetail_after";
            KDCloudASSEnv assCtx = (KDCloudASSEnv)ctx;
            runLog = assCtx.getSrcRunLog();
        }
        // 清除本次运行中之前生成的汇总数据
        QFilter q1 = new QFilter("entityname", QCP.equals, entityname);
        QFilter q2 = new QFilter("lognumber", QCP.equals, runLog.getLong("id"));
        // Deleting before the events are published means a rerun of this step replaces this run's
        // summary rows for the entity rather than adding to them.
        DeleteServiceHelper.delete("mrp_materialassshorttpl", new QFilter[] {q1, q2});

        // Of the column map built from the plan date, this step uses only the "showWeekColumns"
        // entry.
        Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());
        // 格式化周日期
        Map<Integer, List<String>> weekColumnMap = (Map<Integer, List<String>>)showDateColumnMap.get("showWeekColumns");
        if(weekColumnMap != null && !weekColumnMap.isEmpty()) {
            Map<Integer, List<String[]>> weekColumnMapNew = new HashMap<>(weekColumnMap.size());
            for(Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
                List<String> periods = entry.getValue();
                List<String[]> periodsnew = new ArrayList<>(periods.size());
                for(String period : periods) {
                    // A period is kept only when it splits on "~" into exactly two parts; each
                    // part is trimmed and loses its slashes, so "a/b/c ~ d/e/f" becomes {"abc",
                    // "def"}.
                    String[] dates = period.split("~");
                    if(dates.length != 2) {
                        continue;
                    }
                    try {
                        String[] localdate = new String[] {
                                dates[0].trim().replace("/","")
                                ,dates[1].trim().replace("/","")
                        };
                        periodsnew.add(localdate);
                    }catch (Exception e) {
                    }
                }
                // A week key is stored even when all of its periods were dropped, leaving an empty
                // list.
                weekColumnMapNew.put(entry.getKey(), periodsnew);
            }

            // The store is written only when week columns exist, so with none the key keeps
            // whatever value it already had.
            dStore.set("weekColumnMap", weekColumnMapNew); // 跨日期、周格式缓存
        }

        // 需求来源单据编号映射缓存至redis
        Boolean redisIsExist = (Boolean) dStore.get("ASSCreateProjectAssshortStep");
        // The same flag key is checked in ASSMaterialRPTStep, so the bill-number mapping is built
        // once per MRP context by whichever step runs first.
        if (redisIsExist == null || !redisIsExist) {
            ProjectQueryUtil.setKDCreqsourcebillnoRedis(runLog.getLong("id"), entityname, ctx);
            dStore.set("ASSCreateProjectAssshortStep", true);
        }

        // 查询欠料物料，按批拆分事件
        List<QFilter> qfilterList = new ArrayList<>();
        qfilterList.add(new QFilter("runlog", QCP.equals, runLog.getLong("id")));
        qfilterList.add(new QFilter("entryentity.subentryentity.cpurshortage", QCP.equals, true));
        if("mrp_materialdetail_after".equals(entityname)) {
            qfilterList.add(new QFilter("isrecalc",QCP.equals, true));
        }
        DataSet dataSet = ProjectQueryUtil.querySubEntryASSDateCmaterial(qfilterList.toArray(new QFilter[0]), entityname);
        // The set removes duplicates, because a material shows up on many sub-entry rows but must
        // appear in only one batch.
        Set<Long> materialSet = new HashSet(100000);
        try (dataSet) {
            for(Row row : dataSet) {
                materialSet.add(row.getLong("cmaterial"));
            }
        }
        // The configured batch size must be positive, since it is the divisor below.
        int groupSize = (int)this.ctx.getCfgValue(EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH);
        List<Long> list = new ArrayList(materialSet.stream().collect(Collectors.toList()));
        // Rounding up keeps the remainder, for example 2500 materials with a size of 1000 give 3
        // batches of 1000, 1000 and 500.
        int groupsCount = (int) Math.ceil((double) list.size() / groupSize);
        List<List<Long>> subSets = IntStream.range(0, groupsCount)
                .mapToObj(i -> list.subList(i * groupSize, Math.min((i + 1) * groupSize, list.size())))
                .map(ArrayList::new).collect(Collectors.toList());
        // Every batch is sent once for each of the five sum types, so 3 batches produce 15 events.
        Set<String> sumtypeSet = new HashSet<>(2);
        sumtypeSet.add("A");
        sumtypeSet.add("B");
        sumtypeSet.add("C");
        sumtypeSet.add("D");
        sumtypeSet.add("E");
        for(List<Long> subSet : subSets) {
            for(String sumtype: sumtypeSet) {
                MRPEvent event = this.createEvent(subSet, sumtype);
                this.ctx.getMQManager().publishCalcEvent(event);
            }
        }

        // This blocks until all published events have answered, so the count below includes what
        // the workers wrote.
        ctx.getMQManager().wait4Response();

        // 更新结果数量
        QFilter q1count = new QFilter("entityname", QCP.equals, entityname);
        QFilter q2count = new QFilter("lognumber", QCP.equals, runLog.getLong("id"));
        DynamicObjectCollection dyn = QueryServiceHelper.query("mrp_materialassshorttpl", "id", new QFilter[] {q1count, q2count});
        // The step's result amount is the number of summary rows stored for this entity and run.
        this.dataAmount = dyn.size();
    }

    /**
     * Packs the context id, the batch's material ids as a JSON string and the sum type into a new
     * shortage event.
     */
    private MRPEvent createEvent(List<Long> subSet, String sumtype) {
        ASSMaterialtAssshortEvent event = new ASSMaterialtAssshortEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID,
                SerializationUtils.toJsonString(subSet));
        event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, sumtype);
        return event;
    }
}
