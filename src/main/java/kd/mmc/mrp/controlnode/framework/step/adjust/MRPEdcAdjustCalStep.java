/*
 * Runs the EDC adjustment calculation as an MRP step by handing control to
 * MRPEdcAdjustCalcUtil.innerExecuteImpl along with callbacks from this step. The step supplies the
 * material ids, which are every low-level-code group plus the required materials. It also supplies
 * a batch saver that persists entity sets, adds to the step's data amount and accumulates the time
 * spent saving, which the utility reads back through a supplier.
 */
package kd.mmc.mrp.controlnode.framework.step.adjust;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.event.edc.MRPEdcAdjustCalcUtil;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

public class MRPEdcAdjustCalStep extends AbstractMRPStep {

    private int seq = 1;
    private long saveTimes = 0L;

	public MRPEdcAdjustCalStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
    protected void innerExecute() {
        // seq is passed by value, so the utility gets its value at call time, while saveTimes is
        // read through a lambda and so reflects the time batchSaveDatas adds during the run.
        MRPEdcAdjustCalcUtil.innerExecuteImpl(
                this.ctx,
                seq,
                () -> saveTimes,
                ctx::createLogRecorder,
                MRPEdcAdjustCalcUtil::getResultType,
                this::getMaterialIds,
                MRPEdcAdjustCalcUtil::genMaterialBaseUnit,
                this::batchSaveDatas);
	}

    /**
     * 获取物料ID集合
     */
    private Set<String> getMaterialIds() {
        Set<String> materialIds = new HashSet<>(16);
        for (Set<String> ids : this.ctx.bomDatas().getLLC()) {
            materialIds.addAll(ids);
        }
        materialIds.addAll(this.ctx.bomDatas().getRequireMaterials());
        // Drops the literal string "null" so it is never passed on as a material id.
        materialIds.remove("null");
        return materialIds;
    }

    private void batchSaveDatas(Set<DynamicObject> edcSet) {
        long saveStartTime = System.currentTimeMillis();
        if (!edcSet.isEmpty()) {
            DynamicObject[] edcs = edcSet.toArray(new DynamicObject[0]);
            this.dataAmount += edcs.length;
            SaveServiceHelper.save(edcs);
        }
        saveTimes += (System.currentTimeMillis() - saveStartTime);
        // Clearing the caller's set lets it be refilled for the next batch; elapsed time is added
        // even when the set was empty.
        edcSet.clear();
    }

    @Override
	public String getStepDesc(Locale locale) {
		return Tips.getEdcAdjustsuggest();
	}

	@Override
	public String getAssociateForm() {
		return "mrp_adjust_view";
	}
}
