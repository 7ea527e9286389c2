/*
 * Clearing of the history bills an MRP run recalculates (plan orders, collaborative plan bills):
 * the standard filters that find them and the clear events that delete them on the calc nodes.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;

public class MRPClearDataUtil {

    private static final Log logger = LogFactory.getLog(MRPClearDataUtil.class);

    private static final String BILL_STATUS = "billstatus";

    /** Audited. */
    private static final String AUDITED = "C";

    /** Saved, not yet submitted. */
    private static final String SAVED = "A";

    private MRPClearDataUtil() {
    }

    /**
     * Publishes clear events of the given type for the bills, in batches of PLAN_ORDER_SAVE_BATCH
     * ids (KEY_ENTITY_NUMBER the bill entity, KEY_MATERIAL_ROWS the ids). Returns without waiting;
     * the caller waits for the answers. No ids publish nothing.
     *
     * @param tag                 names the clearing in the log
     * @param isSelectMaterialPlan whether the run plans selected materials (KEY_IS_SELECT_MATERIAL_PLAN)
     */
    public static void clearHisData(Set<Long> billIds, IMRPEnvProvider ctx, String entityNumber, String tag,
                                    Class<? extends MRPEvent> eventType, boolean isSelectMaterialPlan) {
        if (billIds == null || billIds.isEmpty()) {
            return;
        }
        int batch = (Integer) ctx.getCfgValue(EnvCfgItem.PLAN_ORDER_SAVE_BATCH);
        List<Long> ids = new ArrayList<>(billIds);
        int size = batch > 0 ? batch : ids.size();
        int events = 0;
        for (int from = 0; from < ids.size(); from += size) {
            MRPEvent event;
            try {
                event = eventType.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create clear event " + eventType.getName(), e);
            }
            event.setMrpContextId(ctx.getMRPContextId());
            event.setParam(MultiThreadCacheKey.KEY_ENTITY_NUMBER, entityNumber);
            event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ROWS, ids.subList(from, Math.min(from + size, ids.size())).toArray());
            event.setParam(MultiThreadCacheKey.KEY_IS_SELECT_MATERIAL_PLAN, isSelectMaterialPlan);
            ctx.runTask(event);
            events++;
        }
        logger.info(String.format("ctxid: %s, %s: %s bills of %s in %s events", ctx.getMRPContextId(), tag,
            ids.size(), entityNumber, events));
    }

    /**
     * The standard filters of the history bills that may be cleared: the given org filters (the
     * same instances, the caller renames them for the collaborative bills) and not audited.
     */
    public static List<QFilter> getMRPClearHistoryDataFilter(IMRPEnvProvider ctx, QFilter requireOrgFilter,
                                                             QFilter supplyOrgFilter) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(requireOrgFilter);
        filters.add(supplyOrgFilter);
        filters.add(new QFilter(BILL_STATUS, "!=", AUDITED));
        return filters;
    }

    /**
     * The filters of the audited plan orders of the given bill types: the filters of the list
     * (standard filters and the caller's own) with the standard status filter turned to audited.
     */
    public static List<QFilter> getDeleteAuditBillFilters(List<QFilter> standardFilters, List<QFilter> filters,
                                                          List<String> orderTypes) {
        List<QFilter> ret = new ArrayList<>(filters.size() + 1);
        for (QFilter filter : filters) {
            boolean isStatus = standardFilters.contains(filter) && BILL_STATUS.equals(filter.getProperties().get(0));
            if (!isStatus) {
                ret.add(filter);
            }
        }
        ret.add(new QFilter(BILL_STATUS, "=", AUDITED));
        ret.add(new QFilter("billtype", "in", orderTypes));
        return ret;
    }

    /** Appends the status of the collaborative plan bills that may be cleared: saved, not yet submitted to the other org. */
    public static void addCollaborativeorderBillStatusFilter(List<QFilter> filters) {
        filters.add(new QFilter(BILL_STATUS, "=", SAVED));
    }
}
