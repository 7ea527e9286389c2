/*
 * Writes material-ready dates back to order pool orders once the ASS calculation is done.
 * innerExecute runs four steps in a fixed order. It collects, per order id, the cps date of
 * entries in this run's material detail that have the order pool as their require bill type and
 * are fully covered. It writes those dates into t_mps_orderpoolmodel with batched SQL on the scm
 * route, and then calls a status-rule service for the same ids in batches. Finally it records the
 * count in the step log. If nothing qualifies, it logs a message and touches no table.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;

/**
 * ASS步骤：齐套计算完成后，将齐套日期回写到订单履约单
 *
 */
public class ASSWriteBackOrderPoolCPSDateStep extends AbstractMRPStep {

    /**
     * Used only to record failed status-rule batches, which do not stop the step.
     */
    private static final Log logger = LogFactory.getLog(ASSWriteBackOrderPoolCPSDateStep.class);

    /**
     * 订单履约单实体
     */
    private static final String ORDER_POOL_ENTITY = "mps_orderpoolmodel";

    /**
     * 每批次回写2000个订单的齐套日期
     */
    private static final int UPDATE_BATCH = 2000;

    /**
     * 状态规则ID，用于更新订单履约单状态
     */
    private static final long STATUS_RULE_ID = 2463974428451667968L;

    /**
     * 构造函数
     *
     * @param ctx MRP运行环境上下文
     */
    public ASSWriteBackOrderPoolCPSDateStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    /**
     * 获取步骤描述信息
     *
     * @param locale 语言环境
     * @return 步骤描述
     */
    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("齐套日期回写订单履约单", "ASSWriteBackOrderPoolCPSDateStep_0",
                "mmc-mrp-mservice-controlnode", new Object[0]);
    }

    /**
     * 执行齐套日期回写逻辑
     */
    @Override
    protected void innerExecute() {
        // 1. 查询材料齐套明细中有效的订单履约单齐套日期
        String runLogNumber = ctx.getRunLogNumber();
        // Material detail headers are matched by bill number equal to the run log number.
        QFilter headerFilter = new QFilter("billno", "=", runLogNumber);
        QFilter entryTypeFilter = new QFilter("entryentity.requirebilltypef7", "=", ORDER_POOL_ENTITY);

        String selectFields = "entryentity.billid billid, entryentity.cpsdate cpsdate, entryentity.totalcpsqty totalcpsqty, entryentity.requireqty requireqty";

        Map<Long, Date> orderCpsDateMap = new HashMap<>(16);

        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "mrp_materialdetail_before", selectFields, new QFilter[]{headerFilter, entryTypeFilter}, null)) {
            for (Row row : dataSet) {
                Long billId = row.getLong("billid");
                // 跳过空的订单号
                if (billId == null || billId == 0L) {
                    continue;
                }
                // 跳过齐套日期为空的数据
                Date cpsDate = row.getDate("cpsdate");
                if (cpsDate == null) {
                    continue;
                }
                BigDecimal totalCpsQty = row.getBigDecimal("totalcpsqty");
                BigDecimal requireQty = row.getBigDecimal("requireqty");
                // 跳过未齐套完成或数量为空的数据
                if (totalCpsQty == null || requireQty == null || totalCpsQty.compareTo(requireQty) < 0) {
                    continue;
                }
                // If several entries share an order id, the row read later overwrites the earlier
                // date; the query sets no order.
                orderCpsDateMap.put(billId, cpsDate);
            }
        }

        // Nothing to write back, so the step log records the skip and no update or status call
        // runs.
        if (orderCpsDateMap.isEmpty()) {
            lr.updateStepLog("entrydetailmsg", ResManager.loadKDString(
                    "本次运算未查询到订单履约单相关的齐套日期数据，跳过回写。", "ASSWriteBackOrderPoolCPSDateStep_1",
                    "mmc-mrp-mservice-controlnode", new Object[0]));
            lr.saveStepLog(false);
            return;
        }

        // 2. 批量UPDATE回写齐套日期到订单履约单
        DBRoute scmRoute = new DBRoute("scm");
        String updateSql = "UPDATE t_mps_orderpoolmodel SET fmaterialreadydate = ? WHERE fid = ?";

        List<Object[]> paramsList = new ArrayList<>(orderCpsDateMap.size());
        for (Map.Entry<Long, Date> entry : orderCpsDateMap.entrySet()) {
            Long orderId = entry.getKey();
            Date cpsDate = entry.getValue();
            // Parameter order matches the placeholders (date, then id); Timestamp keeps the time
            // part of the cps date.
            paramsList.add(new Object[]{new Timestamp(cpsDate.getTime()), orderId});
            // 达到 UPDATE_BATCH 条后提交一次
            if (paramsList.size() >= UPDATE_BATCH) {
                DB.executeBatch(scmRoute, updateSql, paramsList);
                paramsList.clear();
            }
        }

        // 提交剩余的数据
        if (!paramsList.isEmpty()) {
            DB.executeBatch(scmRoute, updateSql, paramsList);
        }

        // 3. 调用状态规则更新订单状态
        List<Long> allOrderIds = new ArrayList<>(orderCpsDateMap.keySet());

        for (int fromIndex = 0; fromIndex < allOrderIds.size(); fromIndex += UPDATE_BATCH) {
            int toIndex = Math.min(fromIndex + UPDATE_BATCH, allOrderIds.size());
            // The subList is copied into its own list, so the batch passed to the service does not
            // depend on allOrderIds.
            List<Long> batchIds = new ArrayList<>(allOrderIds.subList(fromIndex, toIndex));

            // Status rules run only after all date updates, so they see the dates already written.
            try {
                DispatchServiceHelper.invokeBizService("mmc", "mps",
                        "IStatusRuleExecuteService", "executeStatusRule",
                        new Object[]{STATUS_RULE_ID, batchIds});
            } catch (Exception e) {
                // A failed batch is logged and the loop goes on; its dates stay written even
                // though its status was not updated.
                logger.error(String.format(ResManager.loadKDString(
                        "调用状态规则服务异常，本批%d条订单状态更新失败",
                        "ASSWriteBackOrderPoolCPSDateStep_3",
                        "mmc-mrp-mservice-controlnode", new Object[0]),
                        batchIds.size()), e);
            }
        }

        // 4. 输出个性化日志
        dataAmount = orderCpsDateMap.size();
        // The reported count is every order written, including orders in a failed status batch.
        lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString(
                "已回写%d条订单履约单物料预计齐套日期。", "ASSWriteBackOrderPoolCPSDateStep_2",
                "mmc-mrp-mservice-controlnode", new Object[0]), dataAmount));
        lr.saveStepLog(false);
    }
}
