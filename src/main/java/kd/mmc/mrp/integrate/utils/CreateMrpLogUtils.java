/*
 * Creates the run log of an MRP run started without one: a mrp_caculate_log of the plan scheme
 * and org, marked running, numbered by the log's code rule and saved.
 */
package kd.mmc.mrp.integrate.utils;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class CreateMrpLogUtils {

    public static final String LOG_ENTITY = "mrp_caculate_log";

    /** The run type of an MRP run. */
    private static final String RUN_TYPE_MRP = "A";

    private CreateMrpLogUtils() {
    }

    /** The saved log, or null when no code rule numbers the log. */
    public static DynamicObject createMrpLog(Long planId, Long planOrg, Boolean isllc, Long dataVersion,
            Boolean isbomcheck, Boolean isallowdateinpast, Long hisno) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG_ENTITY);
        log.set("id", ID.genLongId());
        log.set("createorg", planOrg);
        log.set("useorg", planOrg);
        log.set("runtype", RUN_TYPE_MRP);
        log.set("plangram", planId);
        log.set("plangramentity", "mrp_planprogram");
        DynamicObject plan = log.getDynamicObject("plangram");
        if (plan != null) {
            log.set("programnumber", plan.getString("number"));
            log.set("programname", plan.getString("name"));
        }
        log.set("status", "C");
        log.set("enable", "1");
        log.set("plandate", new Date());
        log.set("startdate", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("calculatestatus", MRPExecuteStatus.RUNNING.getAlias());
        log.set("isllc", Boolean.TRUE.equals(isllc));
        log.set("dataversion", dataVersion);
        log.set("isbomcheck", Boolean.TRUE.equals(isbomcheck));
        log.set("isallowdateinpast", Boolean.TRUE.equals(isallowdateinpast));
        log.set("hisno", hisno);
        String number = CodeRuleServiceHelper.getNumber(LOG_ENTITY, log, String.valueOf(planOrg));
        if (StringUtils.isBlank(number)) {
            return null;
        }
        log.set("number", number);
        SaveServiceHelper.save(new DynamicObject[]{log});
        return log;
    }
}
