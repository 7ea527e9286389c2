/*
 * Queries and helpers of the supply assessment summary reports (material and project shortage
 * summaries, material and project kitting reports): the week columns of a plan date, the mapping
 * of requirement source numbers to their top demands that the calc nodes read from the run's
 * store, the rows the report steps collect their ids from, the product line hierarchy, and the
 * batched report events.
 */
package kd.mmc.mrp.report.project;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateProjectRPTEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSMaterialRPTEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class ProjectQueryUtil {

    /** Number of week columns the reports show, from the week of the plan date on. */
    private static final int SHOW_WEEKS = 12;

    /**
     * Store hash: requirement source number of a detail sub-entry -> {"billno": the source number
     * of its top demand (the entry), "project": the project of the entry's bill, when it has one}.
     */
    public static final String CREQSOURCEBILLNO_KEY = "creqsourcebillno";

    private ProjectQueryUtil() {
    }

    /**
     * The date columns of the reports for the plan date: "showWeekColumns" maps the week number
     * (1 = the week holding the plan date, weeks from Monday to Sunday) to its period
     * "yyyy/MM/dd ~ yyyy/MM/dd".
     */
    public static Map<String, Object> getAllShowDateColumns(Date planDate) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(planDate == null ? new Date() : planDate);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        Map<Integer, List<String>> weeks = new LinkedHashMap<>();
        for (int week = 1; week <= SHOW_WEEKS; week++) {
            String start = format.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 6);
            String end = format.format(cal.getTime());
            cal.add(Calendar.DAY_OF_MONTH, 1);
            weeks.put(week, new ArrayList<>(Collections.singletonList(start + " ~ " + end)));
        }
        Map<String, Object> columns = new HashMap<>();
        columns.put("showWeekColumns", weeks);
        return columns;
    }

    /**
     * Puts into the run's store (hash CREQSOURCEBILLNO_KEY) the top demand of each requirement
     * source number in the run's material detail (entityName of runLogId): the source number of
     * its entry and the project of the entry's bill (billid of the entity requirebilltypef7).
     */
    public static void setKDCreqsourcebillnoRedis(long runLogId, String entityName, IMRPEnvProvider ctx) {
        Map<String, Map<String, Object>> map = new HashMap<>();
        Map<String, Object> projects = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entityName,
                "entryentity.subentryentity.creqsourcebillno creqsourcebillno, entryentity.reqsourcebillno billno, "
                        + "entryentity.billid billid, entryentity.requirebilltypef7 billtype",
                new QFilter[]{new QFilter("runlog", "=", runLogId)})) {
            String no = row.getString("creqsourcebillno");
            if (no == null || map.containsKey(no)) {
                continue;
            }
            Map<String, Object> top = new HashMap<>();
            top.put("billno", row.getString("billno"));
            String billType = row.getString("billtype");
            if (billType != null && row.get("billid") != null) {
                String billKey = billType + "/" + row.getString("billid");
                if (!projects.containsKey(billKey)) {
                    DynamicObject bill = QueryServiceHelper.queryOne(billType, "project",
                            new QFilter[]{new QFilter("id", "=", row.getLong("billid"))});
                    projects.put(billKey, bill == null ? null : bill.get("project"));
                }
                Object project = projects.get(billKey);
                if (project != null && !"0".equals(project.toString())) {
                    top.put("project", project);
                }
            }
            map.put(no, top);
        }
        MRPCacheManager.getDStore(ctx.getMRPContextId()).mapMSet(CREQSOURCEBILLNO_KEY, map);
    }

    /**
     * The project reports' call for the same mapping: the report steps share one flag, so the
     * first of them to run fills it for all.
     */
    public static void setCreqsourcebillnoRedis(long runLogId, String entityName, IMRPEnvProvider ctx) {
        setKDCreqsourcebillnoRedis(runLogId, entityName, ctx);
    }

    /** The component materials (cmaterial) of the material detail sub-entries matching the filters. */
    public static DataSet querySubEntryASSDateCmaterial(QFilter[] filters, String entityName) {
        return QueryServiceHelper.queryDataSet(ProjectQueryUtil.class.getName(), entityName,
                "entryentity.subentryentity.cmaterial cmaterial", filters, null);
    }

    /** Product line id -> its product hierarchy (mpdm_productline.producthierarchy). */
    public static Map<Long, Long> getProductLineData() {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_productline", "id, producthierarchy", null)) {
            map.put(row.getLong("id"), row.getLong("producthierarchy"));
        }
        return map;
    }

    /** Product hierarchy id -> its parent hierarchy (0 at the top). */
    public static Map<Long, Long> getproducthierarchyData() {
        Map<Long, Long> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mpdm_producthierarchy", "id, parent", null)) {
            map.put(row.getLong("id"), row.getLong("parent"));
        }
        return map;
    }

    /** The project, product line and material of the demand records matching the filters. */
    public static DataSet queryEntryCreateProjectMaterial(QFilter[] filters, String entityName) {
        return QueryServiceHelper.queryDataSet(ProjectQueryUtil.class.getName(), entityName,
                "projectnumber, dji_productline, material", filters, null);
    }

    /**
     * The product line, family, series and model of the demanded material (requirematerial) of
     * the material detail entries matching the filters.
     */
    public static DataSet queryEntryMaterialGourp(QFilter[] filters, String entityName) {
        return QueryServiceHelper.queryDataSet(ProjectQueryUtil.class.getName(), entityName,
                "entryentity.material.productline productline, entryentity.material.productfamily productfamily, "
                        + "entryentity.material.productseries productseries, "
                        + "entryentity.material.productmodel productmodel, entryentity.material requirematerial",
                filters, null);
    }

    /** Publishes the ids in batches of the item's size as project kitting events of the sum type. */
    public static void createEvent(IMRPEnvProvider ctx, Set<Long> ids, EnvCfgItem batchSizeItem, String sumType) {
        publish(ctx, ids, batchSizeItem, sumType, false);
    }

    /** Publishes the ids in batches of the item's size as material kitting events of the sum type. */
    public static void createMaterialEvent(IMRPEnvProvider ctx, Set<Long> ids, EnvCfgItem batchSizeItem,
                                           String sumType) {
        publish(ctx, ids, batchSizeItem, sumType, true);
    }

    /** Null and 0 ids (rows without the value) are left out; the caller waits for the answers. */
    private static void publish(IMRPEnvProvider ctx, Set<Long> ids, EnvCfgItem batchSizeItem, String sumType,
                                boolean materialReport) {
        int batchSize = (int) ctx.getCfgValue(batchSizeItem);
        List<Long> batch = new ArrayList<>(batchSize);
        for (Long id : ids) {
            if (id == null || id == 0L) {
                continue;
            }
            batch.add(id);
            if (batch.size() >= batchSize) {
                ctx.getMQManager().publishCalcEvent(reportEvent(ctx, batch, sumType, materialReport));
                batch.clear();
            }
        }
        if (!batch.isEmpty()) {
            ctx.getMQManager().publishCalcEvent(reportEvent(ctx, batch, sumType, materialReport));
        }
    }

    private static MRPEvent reportEvent(IMRPEnvProvider ctx, List<Long> ids, String sumType, boolean materialReport) {
        MRPEvent event = materialReport ? new ASSMaterialRPTEvent() : new ASSCreateProjectRPTEvent();
        event.setMrpContextId(ctx.getMRPContextId());
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(ids));
        event.setParam(MultiThreadCacheKey.KEY_SUM_TYPE, sumType);
        return event;
    }
}
