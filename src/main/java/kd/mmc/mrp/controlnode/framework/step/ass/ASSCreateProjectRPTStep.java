/*
 * Rebuilds the project kitting summary for a run. It deletes the mrp_projectkittingtpl rows for
 * the entity name and run log, caches a product-line-to-hierarchy map as JSON, and collects
 * projects, product lines and materials from independent demand records. Each of the three id sets
 * is published through ProjectQueryUtil.createEvent with its own batch size and with sum type A, B
 * or C. The step then waits for all answers and counts the rebuilt rows. A recalculation switches
 * to the after-detail entity and the source run log.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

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
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.report.project.ProjectQueryUtil;

/**
 * @description：生成项目齐套汇总数据
 */
public class ASSCreateProjectRPTStep extends AbstractMRPStep {

	public ASSCreateProjectRPTStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return ResManager.loadKDString("生成项目齐套汇总数据", "ASSCreateProjectRPTStep_0", "mmc-mrp-mservice-controlnode");
	}

	protected void innerExecute() {
		DynamicObject runLog = this.ctx.getRunLog();
		String entityname = "mrp_materialdetail_before";
		if (runLog.getBoolean("isrecalc")) {
			entityname = "mrp_materialdetail_after";
			KDCloudASSEnv assCtx = (KDCloudASSEnv) this.ctx;
			runLog = assCtx.getSrcRunLog();
		}

		QFilter q1 = new QFilter("entityname", "=", entityname);
		QFilter q2 = new QFilter("lognumber", "=", runLog.getLong("id"));
		DeleteServiceHelper.delete("mrp_projectkittingtpl", new QFilter[]{q1, q2});

		MRPRedisStore dStore = MRPCacheManager.getDStore(this.ctx.getMRPContextId());
		Map<Long, Long> productlineMap = ProjectQueryUtil.getProductLineData();
		// 获取产品线的统计至几级产品线
		Map<Long, Long> producthierarchyMap = ProjectQueryUtil.getproducthierarchyData();
		Map<Long, Long> productlineHierarchyMap = new HashMap(productlineMap.size());
		for (Map.Entry<Long, Long> entry : productlineMap.entrySet()) {
			Long producthierarchy = entry.getValue();
			// Product lines with no hierarchy (null or 0) get no entry.
			if ((producthierarchy == null) || (producthierarchy.longValue() == 0L)) {
				continue;
			}
			int level = 4;
			// The hierarchy id is replaced four times by its lookup in producthierarchyMap, and
			// the value left after the fourth lookup is the one stored.
			for (int i = 0; i < level; i++) {
				producthierarchy = producthierarchyMap.get(producthierarchy);
				if ((producthierarchy != null) && (producthierarchy.longValue() == 0L)) {
					continue;
				}
			}
			// A lookup chain that ends at null or 0 drops the product line from the map.
			if ((producthierarchy == null) || (producthierarchy.longValue() == 0L)) {
				continue;
			}
			productlineHierarchyMap.put(entry.getKey(), producthierarchy);
		}

		String productlineHierarchyJson = SerializationUtils.toJsonString(productlineHierarchyMap);
		// Stored in the context cache as a JSON string rather than as a map object.
		dStore.set("ASSCreateProjectAssshortStep_productlineHierarchy", productlineHierarchyJson);

		// This flag key is shared with ASSCreateProjectAssshortStep, and whichever step sets it
		// first makes the other skip setCreqsourcebillnoRedis for this MRP context.
		Boolean redisIsExist = (Boolean) dStore.get("ASSCreateProjectAssshortStep");
		if ((redisIsExist == null) || (!redisIsExist)) {
			ProjectQueryUtil.setCreqsourcebillnoRedis(runLog.getLong("id"), entityname, this.ctx);
			dStore.set("ASSCreateProjectAssshortStep", true);
		}

		QFilter[] filters = buildFilter(runLog.getLong("id"), entityname);
		DataSet dataSet = ProjectQueryUtil.queryEntryCreateProjectMaterial(filters, "mrp_demandbill_record");

		Set<Long> projectSet = new HashSet(500);
		Set<Long> projectLineSet = new HashSet(5000);
		Set<Long> materialSet = new HashSet(50000);
		// The sets remove duplicates, so each project, product line or material appears once
		// however many demand rows name it.
		try (dataSet) {
			for (Row row : dataSet) {
				projectSet.add(row.getLong("projectnumber"));
				projectLineSet.add(row.getLong("dji_productline"));
				materialSet.add(row.getLong("material"));
			}
		}

		// The three sets are batched separately, each by its own configured batch size and tagged
		// with its own sum type.
		ProjectQueryUtil.createEvent(this.ctx, projectSet,
				EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECT_BATCH, "A");
		ProjectQueryUtil.createEvent(this.ctx, projectLineSet,
				EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_PROJECTLINE_BATCH, "B");
		ProjectQueryUtil.createEvent(this.ctx, materialSet,
				EnvCfgItem.ASS_CREATE_PROJECT_CPS_SHORT_DETAIL_BATCH, "C");

		// Counting happens only after every published event has been answered.
		this.ctx.getMQManager().wait4Response();

		QFilter q1count = new QFilter("entityname", "=", entityname);
		QFilter q2count = new QFilter("lognumber", "=", runLog.getLong("id"));
		DynamicObjectCollection dyn = QueryServiceHelper.query("mrp_projectkittingtpl", "id",
				new QFilter[]{q1count, q2count});
		this.dataAmount = dyn.size();
	}

	/**
	 * Selects the run log's demand records whose isdependent flag is false.
	 */
	private QFilter[] buildFilter(long logid, String entity) {
		List<QFilter> filterList = new ArrayList();
		filterList.add(new QFilter("runlog", "=", Long.valueOf(logid)));
		filterList.add(new QFilter("isdependent", "=", Boolean.valueOf(false)));
		return filterList.toArray(new QFilter[0]);
	}

}
