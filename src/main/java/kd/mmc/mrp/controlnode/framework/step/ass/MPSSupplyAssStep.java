/*
 * Runs MPS material supply analysis for the current run. It gathers requirement source bill
 * numbers from this run's material detail sub-entries. A number is kept when its top material, or
 * failing that its component material, has MPS as its real plan mode. With at least one such
 * number it saves an mrp_mpssupplyass header, then sends the numbers in batches sized by
 * configuration as MPSSupplyAssEvent tasks that carry the header id, and waits for all of them.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.ass.MPSSupplyAssEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.enums.strategy.MaterialPlanMode;

/**
 * MPS物料供应分析
 */
public class MPSSupplyAssStep extends AbstractMRPStep {

    /**
     * 构造函数
     *
     * @param ctx MRP运行环境上下文
     */
    public MPSSupplyAssStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * The header is saved only after the source numbers are known, so a run with no MPS numbers
     * creates no header and only logs the skip.
     */
    @Override
    protected void innerExecute() {

        Set<String> ptoDependSourceNos = queryPtoDependSourceNos();
        if (ptoDependSourceNos.isEmpty()) {
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString(
                    "MPS件需求为空，跳过MPS物料供应分析。", "MPSSupplyAssStep_0",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
            return;
        }
        dataAmount = ptoDependSourceNos.size();
        long headId = createBillHead();

        // Batch size comes from ASS_MAT_SUP_ANALYSIS_BATCH, e.g. 250 numbers with size 100 are
        // sent as 100, 100 and 50.
        int batchSize = (Integer) ctx.getCfgValue(EnvCfgItem.ASS_MAT_SUP_ANALYSIS_BATCH);
        List<String> batchList = new ArrayList<>(batchSize);

        for (String ptoDependSourceNo : ptoDependSourceNos) {
            batchList.add(ptoDependSourceNo);
            if (batchList.size() >= batchSize) {
                // Clearing right after is fine because dispatchEvent has already turned the list
                // into a JSON string.
                dispatchEvent(headId, batchList);
                batchList.clear();
            }
        }

        if (!batchList.isEmpty()) {
            dispatchEvent(headId, batchList);
            batchList.clear();
        }

        // Waits for the tasks started by runTask, so the step finishes after every batch is
        // processed.
        ctx.wait4Response();
    }

    /**
     * Returns distinct non-blank source numbers; sub-entries are matched by the run log id, not
     * the bill number.
     */
    private Set<String> queryPtoDependSourceNos() {
        Set<String> result = new HashSet<>();

        QFilter qf1 = new QFilter("runlog", "=", ctx.getRunLog().getLong("id"));

        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(),
                "mrp_materialdetail_before",
                "entryentity.subentryentity.topmaterial topmaterial,"
                        + "entryentity.subentryentity.toprequireorg toprequireorg,"
                        + "entryentity.subentryentity.cmaterial cmaterial,"
                        + "entryentity.subentryentity.crequireorg crequireorg,"
                        + "entryentity.subentryentity.creqsourcebillno creqsourcebillno",
                new QFilter[]{qf1},
                null
        );

        // The alias lets try-with-resources close ds when reading ends or fails.
        try (DataSet ignored = ds) {
            while (ds.hasNext()) {
                Row row = ds.next();

                String sourceNo = row.getString("creqsourcebillno");
                // A number already in the set is skipped before any plan-info lookup, so each
                // number is looked up at most until it is first accepted.
                if (StringUtils.isBlank(sourceNo) || result.contains(sourceNo)) {
                    continue;
                }

                // The top material and org are tried first; only if they are missing or not MPS is
                // the component pair tried, e.g. a non-MPS top with an MPS component still adds
                // the number.
                if (!tryAddMpsSourceNo(row, "topmaterial", "toprequireorg", result, sourceNo)) {
                    tryAddMpsSourceNo(row, "cmaterial", "crequireorg", result, sourceNo);
                }
            }
        }

        return result;
    }

    /**
     * Returns true only when it added sourceNo; a missing material or org gives false without a
     * lookup.
     */
    private boolean tryAddMpsSourceNo(Row row, String materialField, String orgField, Set<String> result,
                                      String sourceNo) {
        Object material = row.get(materialField);
        Object org = row.get(orgField);
        if (material == null || org == null) {
            return false;
        }

        String materialStr = String.valueOf(material);
        String orgStr = String.valueOf(org);

        // Plan info is looked up by the string forms of the material and org values.
        Map<String, Object> planInfo = ctx.getMaterialPlanInfo(materialStr, orgStr);

        // 仅当realplanmode为MPS时记录来源单号
        if (isMPSPlanMode(planInfo)) {
            result.add(sourceNo);
            return true;
        }

        return false;
    }

    /**
     * False for a null map or a missing realplanmode; otherwise compares the mode's string form
     * with the MPS value.
     */
    private boolean isMPSPlanMode(Map<String, Object> info) {
        if (info == null) {
            return false;
        }
        Object planMode = info.get("realplanmode");
        return planMode != null && MaterialPlanMode.MPS.getValue().equals(String.valueOf(planMode));
    }

    /**
     * Creator, modifier and auditor are all the current user with one shared timestamp; the id is
     * read after save.
     */
    private long createBillHead() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mrp_mpssupplyass");
        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();

        obj.set("runlog", ctx.getRunLog());
        obj.set("billno", ctx.getRunLogNumber());
        obj.set("creator", currUserId);
        obj.set("createtime", now);
        obj.set("modifier", currUserId);
        obj.set("modifytime", now);
        obj.set("auditor", currUserId);
        obj.set("auditdate", now);
        obj.set("billstatus", "C");

        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getLong("id");
    }

    /**
     * The source numbers travel under KEY_MATERIAL_ID as a JSON array and the header id under
     * KEY_PO_HEAD_ID as a string.
     */
    private void dispatchEvent(long headId, List<String> ptoDependSourceNos) {
        MPSSupplyAssEvent event = new MPSSupplyAssEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(ptoDependSourceNos));
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(headId));
        ctx.runTask(event);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("MPS物料供应分析", "MPSSupplyAssStep_1",
                "mmc-mrp-mservice-controlnode", new Object[0]);
    }
}
