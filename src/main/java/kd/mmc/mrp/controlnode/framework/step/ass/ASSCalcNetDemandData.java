/*
 * Overrides the event factory inherited from MRPMCalcNetDemandData, so each low-level code yields
 * an ASSDataBalanceEvent carrying the MRP context id and that code under KEY_LLC.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import kd.mmc.mrp.controlnode.framework.step.MRPMCalcNetDemandData;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSDataBalanceEvent;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * @description：按低位码创建配套数据平衡事件
 */
public class ASSCalcNetDemandData extends MRPMCalcNetDemandData {

	public ASSCalcNetDemandData(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected MRPEvent createEvent(int llc) {
		MRPEvent ret = new ASSDataBalanceEvent();
		ret.setMrpContextId(this.ctx.getMRPContextId());
		ret.setParam(MultiThreadCacheKey.KEY_LLC, llc);
		return ret;
	}

}
