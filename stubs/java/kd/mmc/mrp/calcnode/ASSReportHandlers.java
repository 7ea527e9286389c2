/*
 * Stand-in for the calc node's supply assessment report and key-part work: the handlers of the
 * ASS events whose results later control-node steps read back. They read the run's material
 * detail: mrp_materialdetail_before of the run, or in a recalculation mrp_materialdetail_after of
 * the source run (the log ids the report rows carry in lognumber).
 * - ASSMarkKeyPart4MftEvent: of the batch's materials, those that are key parts of a BOM of the
 *   run's require orgs (pdm_mftbom entryiskeypart) get marked on the run's mrp_assdetail entries;
 *   DETAIL_COUNT is the entries marked.
 * - ASSCalcNetAddEvent: per material of the org's batch, the run's detail qty (mrp_assdetail)
 *   against the demand records (mrp_demandbill_record) of the MRP run compared with;
 *   DETAIL_COUNT is the materials whose demand grew.
 * - ASSMaterialtAssshortEvent / ASSCreateProjectAssshortEvent: the purchase-shortage sub-entries of
 *   the batch's materials give one summary row (mrp_materialassshorttpl / mrp_projectassshorttpl)
 *   per sum object of the sum type, material and week column (the cached weekColumnMap holding the
 *   demand date, 0 when none does). Material summary sum objects: A-D the top material's product
 *   line, family, series, model, E the material; project summary: A the project (of the top
 *   demand, from the cached creqsourcebillno mapping), B the top material's product line, C the
 *   material.
 * - ASSCreateProjectRPTEvent / ASSMaterialRPTEvent: one kitting row (mrp_projectkittingtpl /
 *   mrp_materialkittingrpt) per id of the batch found in the run's independent demand records (A
 *   project, B product line, C material) or independent detail entries (A-D product line, family,
 *   series, model, E material).
 */
package kd.mmc.mrp.calcnode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.report.project.ProjectQueryUtil;
import kd.mmc.mrp.utils.ASSUtil;

final class ASSReportHandlers {

    private static final String[] MATERIAL_SHORT_DIMS = {"productline", "productfamily", "productseries",
            "productmodel", "cmaterial"};

    private static final String[] PROJECT_SHORT_DIMS = {"project", "productline", "cmaterial"};

    private static final String[] PROJECT_KIT_DIMS = {"projectnumber", "dji_productline", "material"};

    private static final String[] MATERIAL_KIT_DIMS = {"productline", "productfamily", "productseries",
            "productmodel", "requirematerial"};

    private ASSReportHandlers() {
    }

    static Map<String, Integer> markKeyPart4Mft(IMRPEnvProvider ctx, MRPEvent event) {
        Set<Long> keyParts = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pdm_mftbom", "entry.entrymaterialid material",
                new QFilter[]{new QFilter("createorg", "in", ctx.getRequirorgs()),
                        new QFilter("entry.entryiskeypart", "=", true),
                        new QFilter("entry.entrymaterialid", "in", ids(event))})) {
            keyParts.add(row.getLong("material"));
        }
        int count = keyParts.isEmpty() ? 0 : ASSUtil.markKeyPartBatch(ctx, new ArrayList<>(keyParts));
        return Collections.singletonMap("DETAIL_COUNT", count);
    }

    static Map<String, Integer> calcNetAdd(IMRPEnvProvider ctx, MRPEvent event) {
        Long org = Long.valueOf((String) event.getParam(MultiThreadCacheKey.KEY_DEMAND_GROUP));
        List<Long> materials = ids(event);
        Map<Long, BigDecimal> qty = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("mrp_assdetail",
                "entryentity.material material, entryentity.qty qty",
                new QFilter[]{new QFilter("caculatelog", "=", ctx.getRunLogNumber()),
                        new QFilter("entryentity.requireorg", "=", org),
                        new QFilter("entryentity.material", "in", materials)})) {
            qty.merge(row.getLong("material"), nz(row.getBigDecimal("qty")), BigDecimal::add);
        }
        Long mrpRunLog = Long.valueOf((String) event.getParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID));
        for (DynamicObject row : QueryServiceHelper.query("mrp_demandbill_record", "material, qty",
                new QFilter[]{new QFilter("runlog", "=", mrpRunLog), new QFilter("requireorg", "=", org),
                        new QFilter("material", "in", materials)})) {
            qty.merge(row.getLong("material"), nz(row.getBigDecimal("qty")).negate(), BigDecimal::add);
        }
        int count = (int) qty.values().stream().filter(q -> q.signum() > 0).count();
        return Collections.singletonMap("DETAIL_COUNT", count);
    }

    static Map<String, Integer> materialAssshort(IMRPEnvProvider ctx, MRPEvent event) {
        return shortage(ctx, event, "mrp_materialassshorttpl", MATERIAL_SHORT_DIMS);
    }

    static Map<String, Integer> projectAssshort(IMRPEnvProvider ctx, MRPEvent event) {
        return shortage(ctx, event, "mrp_projectassshorttpl", PROJECT_SHORT_DIMS);
    }

    private static Map<String, Integer> shortage(IMRPEnvProvider ctx, MRPEvent event, String rowEntity,
                                                 String[] dims) {
        Object[] source = source(ctx);
        String sumType = (String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);
        String dim = dims[sumType.charAt(0) - 'A'];
        List<QFilter> filters = sourceFilters(source);
        filters.add(new QFilter("entryentity.subentryentity.cpurshortage", "=", true));
        filters.add(new QFilter("entryentity.subentryentity.cmaterial", "in", ids(event)));
        String sub = "entryentity.subentryentity.";
        List<DynamicObject> rows = QueryServiceHelper.query((String) source[0], sub + "cmaterial cmaterial, "
                + sub + "topmaterial.productline productline, " + sub + "topmaterial.productfamily productfamily, "
                + sub + "topmaterial.productseries productseries, " + sub + "topmaterial.productmodel productmodel, "
                + sub + "creqsourcebillno creqsourcebillno, entryentity.demanddate demanddate",
                filters.toArray(new QFilter[0]));
        Map<String, Map<String, Object>> tops = MRPCacheManager.getDStore(ctx.getMRPContextId())
                .mapGetAll(ProjectQueryUtil.CREQSOURCEBILLNO_KEY);
        @SuppressWarnings("unchecked")
        Map<Integer, List<String[]>> weeks = (Map<Integer, List<String[]>>) MRPCacheManager
                .getDStore(ctx.getMRPContextId()).get("weekColumnMap");
        Set<List<Object>> keys = new LinkedHashSet<>();
        for (DynamicObject row : rows) {
            Map<String, Object> top = tops.get(row.getString("creqsourcebillno"));
            Object sumObject = !"project".equals(dim) ? row.get(dim) : top == null ? null : top.get("project");
            if (sumObject != null && !"0".equals(sumObject.toString())) {
                keys.add(Arrays.asList(sumObject, row.get("cmaterial"), week(weeks, row.getDate("demanddate"))));
            }
        }
        List<DynamicObject> out = new ArrayList<>();
        for (List<Object> key : keys) {
            DynamicObject obj = reportRow(rowEntity, source, sumType, key.get(0));
            obj.set("material", key.get(1));
            obj.set("week", key.get(2));
            out.add(obj);
        }
        return save(out);
    }

    static Map<String, Integer> projectRPT(IMRPEnvProvider ctx, MRPEvent event) {
        Object[] source = source(ctx);
        QFilter[] filters = {new QFilter("runlog", "=", source[1]), new QFilter("isdependent", "=", false)};
        return kitting(event, source, "mrp_projectkittingtpl", PROJECT_KIT_DIMS,
                ProjectQueryUtil.queryEntryCreateProjectMaterial(filters, "mrp_demandbill_record"));
    }

    static Map<String, Integer> materialRPT(IMRPEnvProvider ctx, MRPEvent event) {
        Object[] source = source(ctx);
        List<QFilter> filters = sourceFilters(source);
        filters.add(new QFilter("entryentity.independrequire", "=", true));
        return kitting(event, source, "mrp_materialkittingrpt", MATERIAL_KIT_DIMS,
                ProjectQueryUtil.queryEntryMaterialGourp(filters.toArray(new QFilter[0]), (String) source[0]));
    }

    private static Map<String, Integer> kitting(MRPEvent event, Object[] source, String rowEntity, String[] dims,
                                                DataSet dataSet) {
        String sumType = (String) event.getParam(MultiThreadCacheKey.KEY_SUM_TYPE);
        String dim = dims[sumType.charAt(0) - 'A'];
        Set<Long> found = new HashSet<>();
        for (Row row : dataSet) {
            found.add(row.getLong(dim));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (Long id : ids(event)) {
            if (found.contains(id)) {
                out.add(reportRow(rowEntity, source, sumType, id));
            }
        }
        return save(out);
    }

    /** {detail entity, run log id}: the source run's after-detail in a recalculation. */
    private static Object[] source(IMRPEnvProvider ctx) {
        if (ctx.getRunLog().getBoolean("isrecalc")) {
            return new Object[]{"mrp_materialdetail_after", ((KDCloudASSEnv) ctx).getSrcRunLog().getLong("id")};
        }
        return new Object[]{"mrp_materialdetail_before", ctx.getRunLog().getLong("id")};
    }

    private static List<QFilter> sourceFilters(Object[] source) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("runlog", "=", source[1]));
        if ("mrp_materialdetail_after".equals(source[0])) {
            filters.add(new QFilter("isrecalc", "=", true));
        }
        return filters;
    }

    private static DynamicObject reportRow(String rowEntity, Object[] source, String sumType, Object sumObject) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(rowEntity);
        obj.set("entityname", source[0]);
        obj.set("lognumber", source[1]);
        obj.set("sumtype", sumType);
        obj.set("sumobject", sumObject);
        return obj;
    }

    private static Map<String, Integer> save(List<DynamicObject> rows) {
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        return Collections.singletonMap("DETAIL_COUNT", rows.size());
    }

    /** The number of the week column whose period ("yyyyMMdd" pairs) holds the date; 0 when none. */
    private static int week(Map<Integer, List<String[]>> weeks, java.util.Date date) {
        if (weeks == null || date == null) {
            return 0;
        }
        String day = new SimpleDateFormat("yyyyMMdd").format(date);
        for (Map.Entry<Integer, List<String[]>> entry : weeks.entrySet()) {
            for (String[] period : entry.getValue()) {
                if (day.compareTo(period[0]) >= 0 && day.compareTo(period[1]) <= 0) {
                    return entry.getKey();
                }
            }
        }
        return 0;
    }

    private static List<Long> ids(MRPEvent event) {
        return JSON.parseArray((String) event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID), Long.class);
    }

    private static BigDecimal nz(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
