/*
 * Helpers of the supply assessment steps: the head id of the material detail after
 * recalculation, the marking of key parts on the run's details, and the business plan that
 * recalculations run.
 */
package kd.mmc.mrp.utils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

public class ASSUtil {

    /** Run-cache key of the head id of the material detail after recalculation. */
    private static final String MAT_DETAIL_AFT_HEAD_ID = "ass_matdetail_aft_head_id";

    /** Run type of the calc plan config entry naming the recalculation business plan. */
    private static final String RECALC_RUN_TYPE = "ASSRECALC";

    private ASSUtil() {
    }

    /**
     * The id of the mrp_materialdetail_after head of the run's detail (of the source run when
     * recalculating), kept in the run's cache after the first lookup; 0 when there is none.
     */
    public static long getMatDetailAftHeadIdFromCache(IMRPEnvProvider ctx) {
        String cached = MRPCacheManager.getInst().getData(ctx, MAT_DETAIL_AFT_HEAD_ID);
        if (cached != null) {
            return Long.parseLong(cached);
        }
        String billNo = ctx.getRunLogNumber();
        if (ctx instanceof KDCloudASSEnv && ((KDCloudASSEnv) ctx).isReCalc()) {
            billNo = ((KDCloudASSEnv) ctx).getSrcRunLogNumber();
        }
        DynamicObject head = QueryServiceHelper.queryOne("mrp_materialdetail_after", "id",
                new QFilter[]{new QFilter("billno", "=", billNo)});
        if (head == null) {
            return 0L;
        }
        MRPCacheManager.getInst().putData(ctx, MAT_DETAIL_AFT_HEAD_ID, head.getString("id"));
        return head.getLong("id");
    }

    /**
     * Marks as key parts (iskeypart) the run's detail entries (mrp_assdetail of the run number)
     * of the materials that are not marked yet and saves them; returns how many were marked.
     */
    public static synchronized int markKeyPartBatch(IMRPEnvProvider ctx, List<Long> materialIds) {
        Set<Long> materials = new HashSet<>(materialIds);
        int count = 0;
        for (DynamicObject row : QueryServiceHelper.query("mrp_assdetail", "id",
                new QFilter[]{new QFilter("caculatelog", "=", ctx.getRunLogNumber())})) {
            DynamicObject head = BusinessDataServiceHelper.loadSingle(row.getLong("id"), "mrp_assdetail");
            int marked = 0;
            for (DynamicObject entry : head.getDynamicObjectCollection("entryentity")) {
                if (!entry.getBoolean("iskeypart") && materials.contains(entry.getLong("material"))) {
                    entry.set("iskeypart", true);
                    marked++;
                }
            }
            if (marked > 0) {
                SaveServiceHelper.save(new DynamicObject[]{head});
                count += marked;
            }
        }
        return count;
    }

    /** The recalculation business plan of the plan org's calc plan config; 0 when none. */
    public static long getReCalcBizPlanId(long planOrgId) {
        DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig", "entryentity.bizplan bizplan",
                new QFilter[]{new QFilter("createorg", "=", planOrgId), new QFilter("status", "=", "C"),
                        new QFilter("enable", "=", "1"), new QFilter("entryentity.runtype", "=", RECALC_RUN_TYPE)});
        return calPlan == null ? 0L : calPlan.getLong("bizplan");
    }
}
