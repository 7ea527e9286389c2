/*
 * Builds the material kitting report for an ASS run. It clears earlier report rows for this run
 * and makes sure the shared bill-number mapping is cached once per context. It then reads the
 * detail rows that carry independent requirements and collects the distinct product lines,
 * families, series, models and required materials. Each set is handed to
 * ProjectQueryUtil.createMaterialEvent under its own sum type letter. Once the queue has answered,
 * it counts the rows in mrp_materialkittingrpt.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

public class ASSMaterialRPTStep extends AbstractMRPStep {

    public ASSMaterialRPTStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("生成物料齐套汇总数据", "ASSMaterialRPTStep_0",
                "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {
        DynamicObject runLog = ctx.getRunLog();
        String entityname = "mrp_materialdetail_before";

        // In a recalculation the "after" entity is read and the source run's log replaces runLog,
        // so all filters and counts below use the source run id.
        if (runLog.getBoolean("isrecalc")) {
            entityname = "mrp_materialdetail_after";
            KDCloudASSEnv assCtx = (KDCloudASSEnv)ctx;
            runLog = assCtx.getSrcRunLog();
        }
        // 清除本次运行中之前生成的报表数据
        QFilter q1 = new QFilter("entityname", QCP.equals, entityname);
        QFilter q2 = new QFilter("lognumber", QCP.equals, runLog.getLong("id"));
        // Removing this run's earlier report rows first keeps a rerun from leaving duplicate rows.
        DeleteServiceHelper.delete("mrp_materialkittingrpt", new QFilter[] {q1, q2});
        MRPRedisStore dStore = MRPCacheManager.getDStore(ctx.getMRPContextId());

        // 需求来源单据编号映射缓存至redis
        Boolean redisIsExist = (Boolean) dStore.get("ASSCreateProjectAssshortStep");
        // This flag is shared with ASSMaterialAssshortStep through the same context store, so only
        // the first of the two steps builds the mapping.
        if (redisIsExist == null || !redisIsExist) {
            ProjectQueryUtil.setKDCreqsourcebillnoRedis(runLog.getLong("id"), entityname, ctx);
            dStore.set("ASSCreateProjectAssshortStep", true);
        }

        QFilter[] filters = this.buildFilter(runLog.getLong("id"), entityname);
        DataSet dataSet = ProjectQueryUtil.queryEntryMaterialGourp(filters, entityname);
        Set<Long> productLineSet = new HashSet<>(500);
        Set<Long> productfamilySet = new HashSet<>(500);
        Set<Long> productseriesSet = new HashSet<>(500);
        Set<Long> productmodelSet = new HashSet<>(500);
        Set<Long> materialSet = new HashSet<>(50000);
        // One row feeds all five sets, and the sets keep each product grouping and material only
        // once however many rows repeat it.
        try (dataSet) {
            for(Row row : dataSet) {
                productLineSet.add(row.getLong("productline"));
                productfamilySet.add(row.getLong("productfamily"));
                productseriesSet.add(row.getLong("productseries"));
                productmodelSet.add(row.getLong("productmodel"));
                materialSet.add(row.getLong("requirematerial"));
            }
        }
        // The four product groupings share the projectline batch size under types A to D, while
        // materials use the detail batch size under type E.
        ProjectQueryUtil.createMaterialEvent(ctx, productLineSet, EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH, "A");
        ProjectQueryUtil.createMaterialEvent(ctx, productfamilySet, EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH, "B");
        ProjectQueryUtil.createMaterialEvent(ctx, productseriesSet, EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH, "C");
        ProjectQueryUtil.createMaterialEvent(ctx, productmodelSet, EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH, "D");
        ProjectQueryUtil.createMaterialEvent(ctx, materialSet, EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH, "E");

        // The count below is correct only after this wait, because the report rows are written by
        // the event workers.
        ctx.getMQManager().wait4Response();

        // 更新结果数量
        QFilter q1count = new QFilter("entityname", QCP.equals, entityname);
        QFilter q2count = new QFilter("lognumber", QCP.equals, runLog.getLong("id"));
        DynamicObjectCollection dyn = QueryServiceHelper.query("mrp_materialkittingrpt", "id", new QFilter[] {q1count, q2count});
        this.dataAmount = dyn.size();
    }

    /**
     * Filters the run's detail rows to independent requirements, and also to recalculated rows
     * when the "after" entity is read.
     */
    private QFilter[] buildFilter(long logid, String entity) {
        List<QFilter> filterList = new ArrayList<>();
        filterList.add(new QFilter("runlog", QCP.equals, logid));
        filterList.add(new QFilter("entryentity.independrequire", QCP.equals, true));
        if("mrp_materialdetail_after".equals(entity)) {
            filterList.add(new QFilter("isrecalc", QCP.equals, true));
        }
        return filterList.toArray(new QFilter[0]);
    }
}
