/*
 * Collects the materials to analyse, creates one material supply analysis bill head for the run
 * and hands the materials to worker tasks in batches, each tied to that head. The materials are
 * every material in the BOM low-level-code layers, plus required materials that appear in no
 * layer. The step blocks until all tasks respond. dataAmount holds the number of distinct
 * materials.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.ass.ASSMatSupAnalysisEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class ASSMatSupAnalysisStep extends AbstractMRPStep {

    public ASSMatSupAnalysisStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    protected void innerExecute() {
        // calMaterialIds is a HashSet, so layer order is not kept when batches are formed.
        List<Set<String>> llc2m = this.ctx.bomDatas().getLLC();
        Set<String> allReqIds = new HashSet<String>(this.ctx.bomDatas().getRequireMaterials());
        Set<String> calMaterialIds = new HashSet<String>(allReqIds.size());
        for (Set<String> materialIds : llc2m) {
            calMaterialIds.addAll(materialIds);
            // Removing layered ids leaves only required materials outside every layer. Example:
            // required {1,2,3} and layers [{1},{2,4}] give {1,2,4} from the layers, with {3} left
            // over, so the final set is {1,2,3,4}.
            allReqIds.removeAll(materialIds);
        }
        if (!allReqIds.isEmpty()) {
            calMaterialIds.addAll(allReqIds);
        }
        // This check runs before the head is created, so an empty run never saves a bill.
        if (calMaterialIds.isEmpty()) {
            this.lr.updateStepLog("entrydetailmsg",
                ResManager.loadKDString("物料ID集合为空，跳过物料供应分析。", "ASSMatSupAnalysisStep_0", "mmc-mrp-mservice-controlnode"));
            this.lr.saveStepLog(false);
            return;
        }
        this.dataAmount = calMaterialIds.size();
        // The head is saved first because every event needs its id.
        long headId = createBillHead();
        int batchSize = (int) this.ctx.getCfgValue(EnvCfgItem.ASS_MAT_SUP_ANALYSIS_BATCH);
        List<String> batchList = new ArrayList<>(batchSize);
        for (String materialId : calMaterialIds) {
            batchList.add(materialId);
            if (batchList.size() >= batchSize) {
                dispatchEvent(headId, batchList);
                batchList.clear();
            }
        }
        if (!batchList.isEmpty()) {
            dispatchEvent(headId, batchList);
            batchList.clear();
        }
        // Waits through the context, which pairs with the runTask dispatch below.
        this.ctx.wait4Response();
    }

    /**
     * Saves the head already in status C, with the current user and one timestamp used as creator,
     * modifier and auditor; the id is read after the save.
     */
    private long createBillHead() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mrp_matsupanalysis");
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
        SaveServiceHelper.save(new DynamicObject[] {obj});
        return obj.getLong("id");
    }

    private void dispatchEvent(long headId, List<String> materialIds) {
        ASSMatSupAnalysisEvent event = new ASSMatSupAnalysisEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(materialIds));
        event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(headId));
        // Each event carries its batch as a JSON array together with the head id as a string.
        ctx.runTask(event);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("物料供应分析", "ASSMatSupAnalysisStep_1", "mmc-mrp-mservice-controlnode");
    }
}
