/*
 * Performs EDC adjustment by fanning the calculation out as EDCCalcEvent tasks instead of
 * computing in place. It walks materials level by level from the BOM table's low-level codes, then
 * the required materials not already seen. Ids go into one shared set that is published whenever
 * it reaches the configured plan-order save batch size. After the last partial batch it blocks on
 * wait4Response and takes the response data count gathered by DefaultOnResponse as the step's data
 * amount.
 */
package kd.mmc.mrp.controlnode.framework.step.adjust;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.edc.EDCCalcEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.ResDataModelCollection;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;

public class MRPEdcAdjustCalStepV2 extends AbstractMRPStep {

	public MRPEdcAdjustCalStepV2(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return Tips.getEdcAdjustsuggest() + "(V2)";
	}

	@Override
	public String getAssociateForm() {
		return "mrp_adjust_view";
	}

	@Override
	protected void innerExecute() {
		ResDataModelCollection resDataModel = ctx.getService(ResDataModelCollection.class);
		IMRPEventManager mqManager = ctx.getService(IMRPEventManager.class);
		BOMStructDataTable table = resDataModel.getBom().getTable();
		List<Set<String>> llc2m = table.getLLC();
		// A copy, so the removeAll below does not alter the table's own required-material set.
		Set<String> requireLlc2m = new HashSet<String>(table.getRequireMaterials());
		DefaultOnResponse onResponse = mqManager.getOnResponse();
		// Reset before any event is published so the count read at the end covers only this run's
		// responses.
		onResponse.resetStatsCount("RESPONSE_DATA_COUNT");
		int batchCount = (int) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
		Set<String> batchIds = new HashSet<String>(16);
		for (Set<String> ids : llc2m) {
			for (String id : ids) {
				batchIds.add(id);
				// Batches span levels: with a size of 3, levels {a,b},{c,d} and required {b,e}
				// give events {a,b,c} then {d,e}. A size of zero or less is never matched after an
				// add, so all ids go out in the final event.
				if (batchIds.size() == batchCount) {
		            publishCalcEvent(batchIds, mqManager);
				}
			}
			// Required materials already sent through a level are removed so they are not
			// published twice.
			requireLlc2m.removeAll(ids);
		}
		for (String id : requireLlc2m) {
			batchIds.add(id);
			if (batchIds.size() == batchCount) {
	            publishCalcEvent(batchIds, mqManager);
			}
		}
		if (!batchIds.isEmpty()) {
            publishCalcEvent(batchIds, mqManager);
		}
		ctx.wait4Response();
		this.dataAmount = onResponse.getStatsCount("RESPONSE_DATA_COUNT");
	}

    /**
     * 发布计算事件
     */
    private void publishCalcEvent(Set<String> batchIds, IMRPEventManager mqManager) {
        EDCCalcEvent evt = new EDCCalcEvent();
        evt.setMrpContextId(ctx.getMRPContextId());
        evt.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, batchIds.toArray());
        ctx.runTask(evt);
        // Clearing restarts the size check for the next batch; the event keeps its own array from
        // toArray.
        batchIds.clear();
    }
}
