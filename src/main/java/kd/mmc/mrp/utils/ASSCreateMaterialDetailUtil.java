/*
 * Sums up the kitting of a material detail once its detail events have answered: for each demand
 * entry the kitted share is the lowest supplied share of its component rows (sub-entries), so the
 * kitted qty (totalcpsqty) is the demand qty times that share, and the kitting date (cpsdate) is
 * the latest supply date of the components. The step entry tells how many entries were updated.
 */
package kd.mmc.mrp.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.integrate.KDCloudASSEnv;

public class ASSCreateMaterialDetailUtil {

    private ASSCreateMaterialDetailUtil() {
    }

    /**
     * Updates the kitted qty and date of the run's detail before calculation (mrp_materialdetail_before),
     * or with reCalc of the source run's detail after recalculation (mrp_materialdetail_after).
     */
    public static void updateDetailAmount(IMRPEnvProvider ctx, IMRPExecuteLogRecorder lr, boolean reCalc) {
        String entity = reCalc ? "mrp_materialdetail_after" : "mrp_materialdetail_before";
        String billNo = reCalc ? ((KDCloudASSEnv) ctx).getSrcRunLogNumber() : ctx.getRunLogNumber();
        DynamicObject head = BusinessDataServiceHelper.loadSingle(entity, new QFilter[]{new QFilter("billno", "=", billNo)});
        int count = 0;
        if (head != null) {
            for (DynamicObject entry : head.getDynamicObjectCollection("entryentity")) {
                updateEntry(entry);
                count++;
            }
            SaveServiceHelper.save(new DynamicObject[]{head});
        }
        lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString("已更新%s条物料齐套明细的齐套数量和齐套日期。",
                "ASSCreateMaterialDetailUtil_0", "mmc-mrp-mservice-controlnode"), count));
        lr.saveStepLog(false);
    }

    private static void updateEntry(DynamicObject entry) {
        BigDecimal requireQty = entry.getBigDecimal("requireqty");
        BigDecimal cpsQty = requireQty.setScale(4, RoundingMode.DOWN);
        Date cpsDate = null;
        for (DynamicObject sub : entry.getDynamicObjectCollection("subentryentity")) {
            BigDecimal reqQty = sub.getBigDecimal("crequireqty");
            if (reqQty.signum() > 0) {
                cpsQty = cpsQty.min(requireQty.multiply(sub.getBigDecimal("csupplyqty")).divide(reqQty, 4, RoundingMode.DOWN));
            }
            Date supplyDate = sub.getDate("csupplydate");
            if (supplyDate != null && (cpsDate == null || supplyDate.after(cpsDate))) {
                cpsDate = supplyDate;
            }
        }
        entry.set("totalcpsqty", cpsQty);
        entry.set("cpsdate", cpsDate);
    }
}
