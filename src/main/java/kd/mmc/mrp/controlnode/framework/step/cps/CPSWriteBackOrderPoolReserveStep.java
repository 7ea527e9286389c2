/*
 * Writes this MRP run's reservation results back onto order pool records, then asks a status-rule
 * service to refresh those records. innerExecute returns early with a step log message when the
 * plan model has reservation turned off, or when the run has no reservation rows pointing at an
 * order pool bill. Otherwise it groups the run's net change detail rows by source bill and reads
 * each bill's stored reserved quantity and JSON tag. It merges the old and new values and writes
 * them back with batched SQL on the "scm" route. It then calls the status service in batches of
 * the same size, and the step log records how many bills were written.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * 齐套预留回写订单履约单
 */
public class CPSWriteBackOrderPoolReserveStep extends AbstractMRPStep {

    private static final Log logger = LogFactory.getLog(CPSWriteBackOrderPoolReserveStep.class);

    private static final String ORDER_POOL_ENTITY = "mps_orderpoolmodel";
    /**
     * Caps both the rows sent per executeBatch call and the ids sent per status service call; for
     * example, 4500 bills give batches of 2000, 2000 and 500.
     */
    private static final int UPDATE_BATCH = 2000;
    /**
     * Passed unchanged as the first argument of executeStatusRule.
     */
    private static final long STATUS_RULE_ID = 2463974428451667968L;

    public CPSWriteBackOrderPoolReserveStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("齐套预留回写订单履约单",
                "CPSWriteBackOrderPoolReserveStep_0", "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {

        final PlanModel planModel = this.ctx.getService(PlanModel.class);
        final boolean isReserve = planModel.isReserve();

        // With reservation off, no query or update runs; only the step log message is saved.
        if (!isReserve) {
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("未启用预留，不返写订单履约单。",
                    "CPSWriteBackOrderPoolReserveStep_1", "mmc-mrp-mservice-controlnode"));
            lr.saveStepLog(false);
            return;
        }

        final String runLogNumber = this.ctx.getRunLogNumber();
        final QFilter runlogFilter = new QFilter("runlog", "=", runLogNumber);
        // Only detail rows under this run log number whose type equals "1" are read.
        final QFilter typeFilter = new QFilter("type", "=", "1");
        // 仅处理来源为订单履约单的预留记录
        final QFilter entityFilter = new QFilter("mrpsrcreqbillentity", "=", ORDER_POOL_ENTITY);

        // 按来源单据汇总本次运算的预留记录：来源单据ID -> (预留记录ID -> 基础数量)
        final Map<Long, Map<Long, BigDecimal>> orderReserveMap = new HashMap<>(16);
        final String netChangeDetailSelectFields = "record_id, mrpsrcreqbillid, base_qty";
        final DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), "mrp_net_change_detail",
                netChangeDetailSelectFields, new QFilter[]{runlogFilter, typeFilter, entityFilter}, null);
        try (dataSet) {
            for (Row row : dataSet) {
                final Long srcBillId = row.getLong("mrpsrcreqbillid");
                // A row with a null or zero source bill id cannot be tied to an order pool record,
                // so it is skipped.
                if (srcBillId == null || srcBillId == 0) {
                    continue;
                }
                // 取得行上预留记录标识，基础数量
                final Long recordId = MRPUtil.convert(row.getLong("record_id"), 0L);
                final BigDecimal baseQty = MRPUtil.convert(row.getBigDecimal("base_qty"), BigDecimal.ZERO);
                // A record id of 0 is dropped. If one record id appears twice for a bill, the
                // later row's quantity replaces the earlier one, so it counts once in the total.
                if (recordId != 0) {
                    orderReserveMap.computeIfAbsent(srcBillId, k -> new LinkedHashMap<>(16))
                            .put(recordId, baseQty);
                }
            }
        }

        // No order pool bill was touched, so no update or status call is made.
        if (orderReserveMap.isEmpty()) {
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString("本次运算未生成订单履约单相关的预留记录，跳过回写。",
                    "CPSWriteBackOrderPoolReserveStep_2", "mmc-mrp-mservice-controlnode"));
            lr.saveStepLog(false);
            return;
        }

        // 回写预留量和预留详情
        // 先查订单履约单当前的预留量和预留详情信息
        final QFilter idFilter = new QFilter("id", "in", orderReserveMap.keySet());
        // A bill missing from the order pool query gets no entry here, so below it is treated as
        // having zero reserved quantity and no tag.
        final Map<Long, BigDecimal> currentQtyMap = new HashMap<>(orderReserveMap.size());
        // 已有的预留详情 tag，用于与本次预留合并，而非覆盖
        final Map<Long, String> currentReserveInfoTagMap = new HashMap<>(orderReserveMap.size());
        final String orderPoolSelectFields = "id,invreserveqty,reserveinfo_tag";
        final DataSet orderPoolDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), ORDER_POOL_ENTITY,
                orderPoolSelectFields, new QFilter[]{idFilter}, null);
        try (orderPoolDataSet) {
            for (Row row : orderPoolDataSet) {
                final Long id = row.getLong("id");
                final BigDecimal qty = row.getBigDecimal("invreserveqty");
                // A null quantity becomes zero so that the add below never meets null.
                currentQtyMap.put(id, qty == null ? BigDecimal.ZERO : qty);
                final String existingTag = row.getString("reserveinfo_tag");
                if (StringUtils.isNotBlank(existingTag)) {
                    currentReserveInfoTagMap.put(id, existingTag);
                }
            }
        }

        // 批量更新订单履约单
        final DBRoute scmRoute = new DBRoute("scm");
        // All three columns are overwritten for each fid, so merging with the stored values has to
        // happen in Java before this statement runs.
        final String updateSql = "UPDATE t_mps_orderpoolmodel " +
                "SET freservedetail = ?, freserveinfo_tag = ?, finvreserveqty = ? " +
                "WHERE fid = ?";

        final List<Object[]> paramsList = new ArrayList<>(orderReserveMap.size());
        for (Map.Entry<Long, Map<Long, BigDecimal>> entry : orderReserveMap.entrySet()) {
            final Long orderId = entry.getKey();
            final Map<Long, BigDecimal> newReserveMap = entry.getValue();
            // Sums this run's quantities for one bill; for example, new records {11:5, 12:3} give
            // 8.
            final BigDecimal totalQty = newReserveMap.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            final BigDecimal currentQty = currentQtyMap.getOrDefault(orderId, BigDecimal.ZERO);
            // 预留详情固定显示“查看详情”
            final String existingTag = currentReserveInfoTagMap.get(orderId);
            final String reserveDetail = ResManager.loadKDString("查看详情",
                    "CPSWriteBackOrderPoolReserveStep_3", "mmc-mrp-mservice-controlnode");

            // 解析已有 JSON，合并到新预留记录上，而非直接覆盖
            final Map<Long, BigDecimal> mergedReserveMap = parseReserveInfoTag(existingTag);
            // The stored quantities of the record ids that this run writes again (a rerun).
            final BigDecimal replacedQty = newReserveMap.keySet().stream().map(mergedReserveMap::get)
                    .filter(Objects::nonNull).reduce(BigDecimal.ZERO, BigDecimal::add);
            // putAll lets this run's quantity replace a stored entry with the same record id and
            // keeps all other stored entries; for example, stored {10:4, 11:2} plus new {11:5,
            // 12:3} gives {10:4, 11:5, 12:3}.
            mergedReserveMap.putAll(newReserveMap);
            final String reserveInfoTag = SerializationUtils.toJsonString(mergedReserveMap);
            // Adds this run's total to the stored quantity less what the replaced entries held; for
            // example, a stored 6 with the tag above plus a total of 8 gives 6 - 2 + 8 = 12.
            final BigDecimal newQty = currentQty.add(totalQty).subtract(replacedQty);

            paramsList.add(new Object[]{reserveDetail, reserveInfoTag, newQty, orderId});
            // Sending and clearing each full batch keeps the list at no more than UPDATE_BATCH
            // rows.
            if (paramsList.size() >= UPDATE_BATCH) {
                DB.executeBatch(scmRoute, updateSql, paramsList);
                paramsList.clear();
            }
        }
        // Sends the last, partly filled batch.
        if (!paramsList.isEmpty()) {
            DB.executeBatch(scmRoute, updateSql, paramsList);
        }

        // 触发订单履约单状态更新
        final List<Long> allOrderIds = new ArrayList<>(orderReserveMap.keySet());

        for (int fromIndex = 0; fromIndex < allOrderIds.size(); fromIndex += UPDATE_BATCH) {
            final int toIndex = Math.min(fromIndex + UPDATE_BATCH, allOrderIds.size());
            // The sublist view is copied into its own ArrayList before it is handed to the
            // service.
            final List<Long> batchIds = new ArrayList<>(allOrderIds.subList(fromIndex, toIndex));
            try {
                DispatchServiceHelper.invokeBizService("mmc", "mps", "IStatusRuleExecuteService",
                        "executeStatusRule", new Object[]{STATUS_RULE_ID, batchIds});
            } catch (Exception ex) {
                logger.error(String.format(ResManager.loadKDString("调用状态规则服务异常，本批%d条订单状态更新失败",
                        "CPSWriteBackOrderPoolReserveStep_5", "mmc-mrp-mservice-controlnode")
                        , batchIds.size()), ex);
            }
        }

        // Counts the distinct source bills written, including any whose status update failed.
        dataAmount = orderReserveMap.size();
        lr.updateStepLog("entrydetailmsg", String.format(
                ResManager.loadKDString("已回写%d条订单履约单预留信息。",
                        "CPSWriteBackOrderPoolReserveStep_4", "mmc-mrp-mservice-controlnode"), dataAmount));
        lr.saveStepLog(false);
    }

    /**
     * 解析预留信息标记字段的 JSON 数据（格式：{"recordId": qty, ...}）
     */
    private static Map<Long, BigDecimal> parseReserveInfoTag(final String tagJson) {
        // A blank or null tag gives an empty, mutable, ordered map that the caller then fills with
        // putAll.
        if (StringUtils.isBlank(tagJson)) {
            return new LinkedHashMap<>(16);
        }
        final Map<String, BigDecimal> rawMap = SerializationUtils.fromJsonString(tagJson, Map.class);
        final Map<Long, BigDecimal> result = new LinkedHashMap<>(rawMap.size());
        for (Map.Entry<String, BigDecimal> entry : rawMap.entrySet()) {
            // JSON object keys arrive as strings and are parsed to Long; a non-numeric key throws
            // NumberFormatException.
            result.put(Long.parseLong(entry.getKey()), entry.getValue());
        }
        return result;
    }
}
