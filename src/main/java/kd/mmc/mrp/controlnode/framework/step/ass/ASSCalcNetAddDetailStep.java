/*
 * Builds net-add demand details for a run. It reads distinct (require org, material) pairs from
 * the assortment detail rows of the current run log and inserts one detail head row. It then
 * publishes net-add calculation events in batches of materials for each require org. Every event
 * carries the head id, the org, the material ids as JSON and the history run log number. The step
 * blocks until all events are answered, then adds the handlers' DETAIL_COUNT total to its data
 * amount.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.DefaultOnResponse;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCalcNetAddEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * @description：按需求组织分批发布净加量计算事件，生成净加量需求明细
 */
public class ASSCalcNetAddDetailStep extends AbstractMRPStep {

	public ASSCalcNetAddDetailStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	protected void innerExecute() {
		String mrpRunLog = MRPCacheManager.getInst().getData(ctx,
				MRPRuntimeConsts.getHisCalcRunLogNumberKey(ctx.getMRPContextId()));
		// Without a history run log number the step only records a message in the step log and
		// returns, so no head row is inserted and no event is published.
		if (StringUtils.isBlank(mrpRunLog)) {
			lr.updateStepLog("entrydetailmsg",
					ResManager.loadKDString("“历史版本运算号”为空，无需计算净加量需求。", "ASSCalcNetAddDetailStep_0",
							"mmc-mrp-mservice-controlnode"));
			lr.saveStepLog(false);
			return;
		}
		// Only rows where both the require org and the supply org are set (ids above 0) are read.
		QFilter[] filters = new QFilter[] {new QFilter("caculatelog", "=", ctx.getRunLogNumber()),
				new QFilter("entryentity.requireorg", ">", 0L), new QFilter("entryentity.supplyorg", ">", 0L)};
		// 查询mrp_assdetail，得到组织group by 物料条件
		String selectFields = "entryentity.requireorg requireorg, entryentity.material material";
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
				"mrp_assdetail", selectFields, filters, null);
		// distinct keeps each material once per org, so a material is never sent twice within the
		// same org's events.
		dataSet = dataSet.distinct();
		// 根据发起组织，进一步分组
		DataSet[] dataSets = dataSet.splitByGroup(new String[] {"requireorg"});
		// The head row is inserted before any event is published because every event references
		// its id.
		long detailHeadId = this.createDetailHead(ctx, mrpRunLog);
		int batchSize = (int) ctx.getCfgValue(EnvCfgItem.ASS_CALC_NET_ADD_BATCH);
		List<Long> materialIdList = new ArrayList<>(batchSize);

		IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
		DefaultOnResponse defaultResolver = ctx.getMQManager().getOnResponse();
		// The counter is reset first so that the total read after wait4Response covers only this
		// step's events.
		defaultResolver.resetStatsCount(new String[] {"DETAIL_COUNT"});
		// Each split holds one org. The shared list is always empty when a new org starts, because
		// the remainder is flushed and cleared below, so a batch never mixes orgs. With batchSize
		// 500 and 1200 materials for one org, three events carry 500, 500 and 200 ids.
		for (DataSet data : dataSets) {
			Long requireOrgId = null;

			for (Row row : data) {
				if (requireOrgId == null) {
					// All rows in a split share one org, so the first row's value serves for every
					// batch of that split.
					requireOrgId = row.getLong("requireorg");
				}
				materialIdList.add(row.getLong("material"));
				if (materialIdList.size() >= batchSize) {
					MRPEvent event = this.createEvent(detailHeadId, requireOrgId, materialIdList, mrpRunLog);
					manager.publishCalcEvent(event);
					materialIdList.clear();
				}
			}
			if (!materialIdList.isEmpty()) {
				MRPEvent event = this.createEvent(detailHeadId, requireOrgId, materialIdList, mrpRunLog);
				manager.publishCalcEvent(event);
				materialIdList.clear();
			}
		}
		// Blocks until every published event is answered, and only then is the detail count
		// complete.
		manager.wait4Response();
		this.dataAmount += defaultResolver.getStatsCount("DETAIL_COUNT");
	}

	private long createDetailHead(IMRPEnvProvider ctx, String mrpRunLog) {
		String sql =
				"insert into t_mrp_assnetadddetail (fid, fassrunlog, fmrprunlog, fassplan, fcreatetime) VALUES(?, ?, ?, ?, ?);";
		long id = ID.genLongId();
		// Params are the new id, the current run log id, the history run log number parsed as a
		// long, the plan id parsed as a long, and the current time. A non-numeric run log number
		// or plan id throws NumberFormatException here.
		Object[] params = new Object[] {id, ctx.getRunLog().getLong("id"), Long.parseLong(mrpRunLog),
				Long.parseLong(ctx.getPlanId()), new Timestamp(new Date().getTime())};
		DB.execute(DBRoute.of("scm"), sql, params);
		return id;
	}

	private MRPEvent createEvent(long detailHeadId, Long requireOrgId, List<Long> materialIdList, String mrpRunLog) {
		ASSCalcNetAddEvent event = new ASSCalcNetAddEvent();
		event.setMrpContextId(ctx.getMRPContextId());
		event.setParam(MultiThreadCacheKey.KEY_PO_HEAD_ID, String.valueOf(detailHeadId));
		event.setParam(MultiThreadCacheKey.KEY_DEMAND_GROUP, String.valueOf(requireOrgId));
		event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(materialIdList));
		event.setParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID, mrpRunLog);
		return event;
	}

	@Override
	public String getAssociateForm() {
		return "mrp_assnetadddetail";
	}

	@Override
	public String getStepDesc(Locale locale) {
		return null;
	}
}
