package kd.mmc.mrp.controlnode.framework.step.ass;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.calcnode.framework.mq.resolver.ass.ASSGetBasedataResolver;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSGetBasedataEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

/**
 * 获取基础数据<br>
 * 查询供应商产能信息并分发处理事件<br>
 */
public class ASSGetBasedatasStep extends AbstractMRPStep {
	public ASSGetBasedatasStep(IMRPEnvProvider ctx) {
		super(ctx);
	}

	@Override
	public String getStepDesc(Locale locale) {
		return null;
	}

	@Override
	protected void innerExecute() {
		KDCloudASSEnv env = (KDCloudASSEnv) ctx;
		if (!env.isSupplyCapacity()) {// 是否考虑供应商产能
			return;
		}

		QFilter qf1 = new QFilter("status", "=", "C");
		QFilter qf2 = new QFilter("enable", "=", "1");
		QFilter qf3 = new QFilter("entryentity.assessment", "=", "A");
		QFilter qf4 = new QFilter("id", "in", env.getSupplyCapacity());
		QFilter qf5 = new QFilter("createorg", "in",
				ctx.getRequirorgs().stream().map(Long::parseLong).collect(Collectors.toSet()));
		QFilter qf6 = new QFilter("entryentity.material", "in", env.getSupCapMaterials());
		DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_supcapacity",
				"id,createorg org,number,calendar,entryentity.material material,entryentity.capacityqty capacityqty,entryentity.supplier supplier,entryentity.entrycalendar entrycalendar",
				new QFilter[] { qf1, qf2, qf3, qf4, qf5, qf6 }, null);
		Map<String, JSONObject> map = new HashMap<>();

		try (dataSet) {
			for (Row row : dataSet) {
				Long materialId = row.getLong("material");
				Long org = row.getLong("org");
				Long supplierId = row.getLong("supplier");
				BigDecimal qty = row.getBigDecimal("capacityqty");
				// 组织、物料、供应商组合键
				String key = org + "\u0001" + materialId + "\u0001" + supplierId;
				if (qty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}

				if (map.containsKey(key)) {
					JSONObject json = map.get(key);
					BigDecimal jsonQty = json.getBigDecimal("qty");
					if (jsonQty.compareTo(qty) < 0) {
						json.put("qty", qty);
					}
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("material", materialId);
				json.put("org", org);
				json.put("qty", qty);
				json.put("supplier", supplierId);
				json.put("id", row.getLong("id"));
				json.put("number", row.getString("number"));
				if (!row.getLong("entrycalendar").equals(0L)) {
					json.put("calendar", row.getLong("entrycalendar"));
				} else {
					json.put("calendar", row.getLong("calendar"));
				}
				map.put(key, json);
			}
		}
		IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
		for (JSONObject json : map.values()) {
			Map<String, Object> materialPlanInfo = ctx.getMaterialPlanInfo(json.getString("material"),
					json.getString("org"), null);
			if (materialPlanInfo == null) {
				continue;
			}
			if (!"10040".equals(materialPlanInfo.get("materialattr"))) {
				continue;
			}
			MRPEvent event = createEvent(json);
			manager.publishCalcEvent(event);
		}
		manager.wait4Response();
	}

	private MRPEvent createEvent(JSONObject json) {
		MRPEvent ret = new ASSGetBasedataEvent();
		ret.setMrpContextId(ctx.getMRPContextId());
		ret.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, json.toJSONString());
		ret.setParam(MultiThreadCacheKey.KEY_CUSTOM_CLASS_NAME, ASSGetBasedataResolver.class.getName());
		return ret;
	}
}
