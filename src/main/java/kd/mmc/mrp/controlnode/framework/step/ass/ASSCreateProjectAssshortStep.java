/*
 * Rebuilds the project shortage summary for a run. Old mrp_projectassshorttpl rows for the same
 * entity name and run log are deleted, and the week column ranges for the plan date are put into
 * the context cache. The step then collects the materials flagged as purchase shortage and cuts
 * them into groups. Each group is published once per sum type A, B and C as an event. After all
 * events are answered, the rebuilt rows are counted as the data amount. A recalculated run reads
 * the after-detail entity and the source run log instead.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectAssshortEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

/**
 * @description：生成项目欠料汇总数据
 */
public class ASSCreateProjectAssshortStep extends AbstractMRPStep {

	public ASSCreateProjectAssshortStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return ResManager.loadKDString("生成项目欠料汇总数据", "ASSCreateProjectAssshortStep_0",
				"mmc-mrp-mservice-controlnode");
	}

	protected void innerExecute() {
		DynamicObject runLog = this.ctx.getRunLog();
		String entityname = "mrp_materialdetail_before";
		// The plan date is read from the current run log before any switch to the source log, so a
		// recalculation still builds its columns from the current plan date.
		Date date = runLog.getDate("plandate");

		// 重算时使用源运算日志
		if (runLog.getBoolean("isrecalc")) {
			entityname = "mrp_materialdetail_after";
			KDCloudASSEnv assCtx = (KDCloudASSEnv) this.ctx;
			runLog = assCtx.getSrcRunLog();
		}
		QFilter q1 = new QFilter("entityname", "=", entityname);
		QFilter q2 = new QFilter("lognumber", "=", runLog.getLong("id"));
		// The delete uses the same entity name and log id as the count at the end, so a rerun
		// replaces earlier rows instead of adding to them.
		DeleteServiceHelper.delete("mrp_projectassshorttpl", new QFilter[]{q1, q2});

		Map<String, Object> showDateColumnMap = ProjectQueryUtil.getAllShowDateColumns(date);
		MRPRedisStore dStore = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
		Map<Integer, List<String>> weekColumnMap = (Map) showDateColumnMap.get("showWeekColumns");
		if ((weekColumnMap != null) && (!weekColumnMap.isEmpty())) {
			Map<Integer, List<String[]>> weekColumnMapNew = new HashMap<>(weekColumnMap.size());
			for (Map.Entry<Integer, List<String>> entry : weekColumnMap.entrySet()) {
				List<String> periods = entry.getValue();
				List<String[]> periodsnew = new ArrayList<>(periods.size());
				for (String period : periods) {
					// Each period is a "start ~ end" string. Both halves are trimmed and stripped
					// of slashes, and strings that do not split into exactly two parts are
					// dropped.
					String[] dates = period.split("~");
					if (dates.length != 2) {
						continue;
					}
					try {
						String[] localdate = {dates[0].trim().replace("/", ""), dates[1].trim().replace("/", "")};
						periodsnew.add(localdate);
					} catch (Exception e) {

					}
				}
				weekColumnMapNew.put(entry.getKey(), periodsnew);
			}
			// Written only when week columns exist, keyed by the same week index as the source
			// map.
			dStore.set("weekColumnMap", weekColumnMapNew);
		}


		// ASSCreateProjectRPTStep checks the same flag key, so once either step has run
		// setCreqsourcebillnoRedis for this MRP context, the other skips it.
		Boolean redisIsExist = (Boolean) dStore.get("ASSCreateProjectAssshortStep");
		if ((redisIsExist == null) || (!redisIsExist)) {
			ProjectQueryUtil.setCreqsourcebillnoRedis(runLog.getLong("id"), entityname, this.ctx);
			dStore.set("ASSCreateProjectAssshortStep", Boolean.valueOf(true));
		}
		List<QFilter> qfilterList = new ArrayList<>();
		qfilterList.add(new QFilter("runlog", "=", Long.valueOf(runLog.getLong("id"))));
		qfilterList.add(new QFilter("entryentity.subentryentity.cpurshortage", "=", Boolean.valueOf(true)));
		// Recalculated detail rows are further limited to those marked isrecalc.
		if ("mrp_materialdetail_after".equals(entityname)) {
			qfilterList.add(new QFilter("isrecalc", "=", Boolean.valueOf(true)));
		}
		DataSet dataSet =
				ProjectQueryUtil.querySubEntryASSDateCmaterial(qfilterList.toArray(new QFilter[0]),
						entityname);

		// A set, so each material id is sent once even if it appears on many rows.
		Set<Long> materialSet = new HashSet(100000);
		try (dataSet) {
			for (Row row : dataSet) {
				materialSet.add(row.getLong("cmaterial"));
			}
		}

		int groupSize = (int) this.ctx.getCfgValue(EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH);
		List<Long> list = new ArrayList(materialSet.stream().collect(Collectors.toList()));
		// With 2500 materials and groupSize 1000, groupsCount is ceil(2.5) = 3, and the groups
		// cover indexes 0-999, 1000-1999 and 2000-2499. Copying each subList into a new ArrayList
		// detaches it from list. An empty material set gives no groups and no events.
		int groupsCount = (int) Math.ceil((double) list.size() / groupSize);
		List<List<Long>> subSets = (List) IntStream.range(0, groupsCount)
				.mapToObj(i -> list.subList(i * groupSize, Math.min((i + 1) * groupSize, list.size())))
				.map(ArrayList::new).collect(Collectors.toList());

		Set<String> sumtypeSet = new HashSet(2);
		sumtypeSet.add("A");
		sumtypeSet.add("B");
		sumtypeSet.add("C");

		// Each group is sent once per sum type, so 3 groups yield 9 events.
		for (List<Long> subSet : subSets) {
			for (String sumtype : sumtypeSet) {
				MRPEvent event = this.createEvent(subSet, sumtype);
				this.ctx.getMQManager().publishCalcEvent(event);
			}
		}
		// The row count below is taken only after every event has been answered.
		this.ctx.getMQManager().wait4Response();

		QFilter q1count = new QFilter("entityname", "=", entityname);
		QFilter q2count = new QFilter("lognumber", "=", runLog.getLong("id"));
		DynamicObjectCollection dyn = QueryServiceHelper.query("mrp_projectassshorttpl", "id",
				new QFilter[]{q1count, q2count});
		this.dataAmount = dyn.size();
	}

	private MRPEvent createEvent(List<Long> subSet, String sumtype) {
		ASSCreateProjectAssshortEvent event = new ASSCreateProjectAssshortEvent();
		event.setMrpContextId(this.ctx.getMRPContextId());
		event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(subSet));
		event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, sumtype);
		return event;
	}
}
