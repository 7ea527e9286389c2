/*
 * Handles one material's allocation balance event. It loads that material's cached requirement and
 * supply rows into the context and proceeds only if both are present. It then works on a clone of
 * the context: it copies each requirement's production org into its supply org, loads material ext
 * props, merges requirement orgs, reorders requirements and runs the data balance step. Saved
 * allocation results add to a running count kept in the cache under "allocationplans", and detail
 * rows are written to the cache keyed by material id and event id.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.mmc.mrp.calcnode.framework.step.MRPMDataBalanceStep;
import kd.mmc.mrp.calcnode.framework.step.MRPReqOrgMergeRule;
import kd.mmc.mrp.calcnode.framework.step.result.MRPDataBalanceResult;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.resolver.IEventResolver;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.GridData;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.utils.MRPUtil;

public class MRPAllocDataBalanceResolver implements IEventResolver {

	protected IMRPEnvProvider ctx;

	@Override
	public void execute(MRPEvent event, IMRPEnvProvider actx) {
		// setup fills actx; exe runs only when setup found both requirement and supply rows.
		if (this.setup(event, actx)) {
			exe(event, actx);
		}
	}

	private void exe(MRPEvent event, IMRPEnvProvider actx) {
		// Later steps use this clone held in the field; saveData below is given the original actx
		// instead.
		ctx = MRPUtil.clone(actx);
		// 1.补充执行算法信息
		fillSupOrgByReqOrg(ctx);// 补充供应组织
		fillSupWareByReqWare(ctx);// 补充供应仓库

		// 2.补充ext属性
		ctx.loadSupplyMaterialExtProps();
		ctx.loadRequireMaterialExtProps();

		// 3.补充需求组织合并
		MRPReqOrgMergeRule mergeRule = new MRPReqOrgMergeRule(ctx);
		// Orgs are filled before the merge rule runs, and sorting follows it so the balance step
		// sees requirements in the rebuilt order.
		mergeRule.execute();

		// 4.需求按日期升序排序
		orderByDateExcludeStage(ctx);

		// 5.执行计算
		executeBalanceStep(ctx);

		// 6.保存结果
		this.saveData(actx);

		// 7.保存明细数据
		this.saveDetails(ctx, event);
	}

	private void saveData(IMRPEnvProvider ctx) {
		// 获取结果-调拨表头
		String countstr = MRPCacheManager.getInst().getData(ctx, "allocationplans");
		// Read-modify-write of the cached counter: a blank value counts as 0, so a cached "5" plus
		// 3 newly saved rows stores "8".
		int count = 0;
		if (!StringUtils.isBlank(countstr)) {
			count = JSON.parseObject(countstr, Integer.class);
		}
		count += this.saveProcessDatas(ctx);
		MRPCacheManager.getInst().putData(ctx, "allocationplans", JSON.toJSONString(count));
	}

	protected int saveProcessDatas(IMRPEnvProvider ctx) {
		AllocIssueSave save = new AllocIssueSave(ctx, true);
		// Only mappings not yet visited are saved, and finish is called after the save count is
		// taken.
		save.addMappings(ctx.calcBalanceDetails().getUnVisitedMappings());
		int count = save.save();
		ctx.calcBalanceDetails().finish();
		return count;
	}
	
	 /**
     * 保存明细数据到缓存
     */
    protected int saveDetails(IMRPEnvProvider ctx, MRPEvent event) {
        String materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
        String eventid = event.getEventId();
        new AllocSaveDetailsToCache().saveDetails(ctx, materialId, eventid);
        // Always returns 0; no detail count is reported.
        return 0;
    }
	
	/**
	 * 需求排序
	 */
	private void orderByDateExcludeStage(IMRPEnvProvider ctx) {
		// 1.处理正常的数据
		RequirementDataTable reqData = ctx.requireDatas();
		Map<String, Integer> colIdx = reqData.getColIdx();
		GridData.Grid datas = reqData.getSrcDatas().getDatas();

		List<RowData> requires = new ArrayList<>(reqData.size());
		if (!datas.isEmpty()) {
			// 需求剩余数量
			int qtyi = reqData.getColIdx().get(DefaultField.RequireField.QTY.getName());
			int datei = reqData.getColIdx().get(DefaultField.RequireField.DATE.getName());
			int allocsrci = reqData.getColIdx().get("ENTRYENTITY.ALLOCSRC");
			int priorityi = reqData.getColIdx().get(DefaultField.RequireField.__PRIORITY_LEVEL__.getName());
			List<Object[]> list = new ArrayList<>();
			List<Object[]> swlist = new ArrayList<>();
			for (int i = 0; i < datas.size(); i++) {
				Object[] data = datas.get(i);
				Object date = data[datei];
				// Only rows with a positive quantity are kept; rows with zero or negative quantity
				// are dropped when the table is refilled.
				if (((BigDecimal) data[qtyi]).compareTo(BigDecimal.ZERO) > 0) {
					// Rows whose alloc source is the string "0" go first, in their original order,
					// and keep their priority unchanged.
					if ("0".equals(data[allocsrci])) {
						swlist.add(new Object[] { date, i });
					} else {
						list.add(new Object[] { date, i });
					}
				}
			}
			// 先添加智能需求
			if (!swlist.isEmpty()) {
				for (Object[] o : swlist) {
					int idex = (int) o[1];
					RowData rd = new RequireRowData(ctx.requireDatas().getSrcDatas(), idex, colIdx, datas.get(idex));
					requires.add(rd);
				}
			}
			// 根据需求日期排序
			if (!list.isEmpty()) {
				list.sort((Object[] o1, Object[] o2) -> {
					// Dates are compared as long values in ascending order; equal dates keep their
					// original order because List.sort is stable.
					long x = (long) o1[0] - (long) o2[0];
					if (x > 0) {
						return 1;
					}
					if (x < 0) {
						return -1;
					}
					return 0;
				});
				for (int i = 0; i < list.size(); i++) {
					Object[] o = list.get(i);
					int idex = (int) o[1];
					// Priority counts down by sorted position: dates 300, 100, 200 at rows 0, 1, 2
					// sort to rows 1, 2, 0 with priorities 98, 97, 96.
					datas.updateValue(idex, priorityi, 98 - i); // 运算时需要处理参与的
																// 智能需求 不参与
					RowData rd = new RequireRowData(ctx.requireDatas().getSrcDatas(), idex, colIdx, datas.get(idex));
					requires.add(rd);
				}
			}
		}
		// The RowData list is built before clearing; when no row qualifies, the table ends up
		// empty.
		reqData.clear();// 清除原有的订单信息，方便重新设置
		reqData.fill(requires.toArray(new RowData[0]));
	}

	private boolean setup(MRPEvent event, IMRPEnvProvider ctx) {
		// Both tables are cleared first so rows from a previously handled material do not remain.
		ctx.calcBalanceDetails().clear();
		ctx.requireDatas().clear();
		// 加载需求数据
		String materialId = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID).toString();
		String val = MRPCacheManager.getInst().getData(ctx,
				MRPRuntimeConsts.getMaterialKey4Require(ctx.getMRPContextId(), materialId));
		// The cached value lists data keys; the first two parts of each split key are passed to
		// restoreTableDatas and rebuild the sub key, with an empty third part, under the
		// "require-" sub-cache.
		List<String> dataKeys = JSON.parseArray(val, String.class);
		// A null list leaves the requirement table empty, which makes setup return false.
		if (dataKeys != null) {
			for (String dataKey : dataKeys) {
				String[] splits = MRPRuntimeConsts.splitDataKey(dataKey);
				String json = MRPCacheManager.getInst().getSubData(ctx, "require-" + materialId,
						MRPRuntimeConsts.getDataKey(splits[0], splits[1], ""));
				List<Object[]> datas = JSON.parseArray(json, Object[].class);
				ctx.restoreTableDatas(splits[0], splits[1], materialId, datas, true);
			}
		}
		ctx.supplyDatas().clear();
		// 加载供给数据
		val = MRPCacheManager.getInst().getData(ctx,
				MRPRuntimeConsts.getMaterialKey4Supply(ctx.getMRPContextId(), materialId));
		dataKeys = JSON.parseArray(val, String.class);
		if (dataKeys != null) {
			for (String dataKey : dataKeys) {
				String[] splits = MRPRuntimeConsts.splitDataKey(dataKey);
				String json = MRPCacheManager.getInst().getSubData(ctx, "supply-" + materialId,
						MRPRuntimeConsts.getDataKey(splits[0], splits[1], ""));
				List<Object[]> datas = JSON.parseArray(json, Object[].class);
				// Mirrors the requirement load but reads the "supply-" sub-cache and passes false
				// as the last argument.
				ctx.restoreTableDatas(splits[0], splits[1], materialId, datas, false);
			}
		}
		return (ctx.requireDatas().size() != 0 && ctx.supplyDatas().size() != 0);

	}

	/**
	 * 执行可用量平衡
	 */
	protected MRPDataBalanceResult executeBalanceStep(IMRPEnvProvider ctx) {
        MRPMDataBalanceStep step = new MRPMDataBalanceStep(ctx);
        return (MRPDataBalanceResult) step.execute();
    }

	/**
	 * 供给组织取需求组织
	 */
	private void fillSupOrgByReqOrg(IMRPEnvProvider ctx) {
		// 需求补充供给的组织（需求补充供给时使用- 此处可以不同）
		for (int i = 0; i < ctx.requireDatas().size(); i++) {
			RequireRowData row = ctx.requireDatas().fetchRow(i);
			// Every requirement row gets its production org copied over, whatever its current
			// supply org.
			row.update(DefaultField.RequireField.SUPPLYORGUNIT.getName(),
					row.getValue(DefaultField.RequireField.PRODUCTIONORGUNIT.getName()));
		}
	}

	/**
	 * 供给仓库取需求仓库
	 */
	protected void fillSupWareByReqWare(IMRPEnvProvider ctx) {

	}

}
