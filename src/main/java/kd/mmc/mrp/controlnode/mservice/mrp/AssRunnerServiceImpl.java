/*
 * Starts a supply assessment run for an organisation and an assessment plan. It first validates
 * the inputs and refuses to start if the plan already has a run in progress. It then builds a run
 * log, numbers it with a code rule and saves it. The MRPRunner4Ass computation then runs on a
 * thread pool. The caller gets the new log id back at once, or status "B" with an errorMsg if a
 * check fails; the outcome of the background run never reaches the returned map.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Ass;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.mservice.api.ass.IAssRunnerService;
import kd.mmc.mrp.utils.ASSRunnerUtil;

/**
 * @Description: 供应评估方案运算
 */
public class AssRunnerServiceImpl implements IAssRunnerService {
    private static final String KEY_STATUS = "status";
    private static final String KEY_ERROR_MSG = "errorMsg";

    /**
     * 供应评估方案 启动器
     */
    @Override
    public Map<String, Object> assStarter(Long orgId, Long planId, Long mrpRunLogId) {
        // Delegates with a null bizPlanId, so no business plan is attached to the runner.
        return assStarter(orgId, planId, mrpRunLogId, null);
    }

    /**
     * 供应评估方案 启动器
     *
     * @param orgId 组织ID
     * @param planId 供应评估方案ID
     * @param mrpRunLogId MRP运算日志ID
     * @param bizPlanId 业务计划ID
     * @return 运行结果
     */
    @Override
    public Map<String, Object> assStarter(Long orgId, Long planId, Long mrpRunLogId, Long bizPlanId){
        Map<String, Object> result = new HashMap<>(4);

        // Zero is rejected the same way as null, so 0L can never reach log creation.
        if(orgId == null || orgId == 0){
            result.put(KEY_STATUS, "B");
            result.put(KEY_ERROR_MSG, ResManager.loadKDString("组织ID不能为空。", "AssRunnerServiceImpl_0", "mmc-mrp-mservice-controlnode", new Object[0]));
            return result;
        }

        if(planId == null || planId == 0){
            result.put(KEY_STATUS, "B");
            result.put(KEY_ERROR_MSG, ResManager.loadKDString("供应评估方案ID不能为空。", "AssRunnerServiceImpl_1", "mmc-mrp-mservice-controlnode", new Object[0]));
            return result;
        }

        //判断是否存在正在运行的计划，存在则不在运算。
        if (ASSRunnerUtil.isExistASSRunning(planId)) {
            result.put(KEY_STATUS, "B");
            result.put(KEY_ERROR_MSG, ResManager.loadKDString("该物料供应评估方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "AssRunnerServiceImpl_2", "mmc-mrp-mservice-controlnode", new Object[0]));
            return result;
        }


        //创建运算日志，并将默认参数进行赋值

        DynamicObject runLog = createRunLog(orgId, planId);
        // The number is generated against the unsaved log object and the org id as a string. A
        // blank result is taken to mean no code rule exists, and the method returns before
        // anything is saved.
        String number = CodeRuleServiceHelper.getNumber("mrp_assmaterial_log", runLog, orgId.toString());

        if(StringUtils.isBlank(number)){
            result.put(KEY_STATUS, "B");
            result.put(KEY_ERROR_MSG, ResManager.loadKDString("运算日志编码规则不存在。", "AssRunnerServiceImpl_3", "mmc-mrp-mservice-controlnode", new Object[0]));
            return result;
        }

        runLog.set("number", number);

        // The log is persisted before the background job is queued, so the logId returned to the
        // caller already refers to a saved record.
        SaveServiceHelper.save(new DynamicObject[]{runLog});

        // On success this is the only key in the map; no status entry is written, unlike the
        // failure paths.
        result.put("logId", runLog.getLong("id"));


        // The lambda captures runLog and the call parameters and runs after assStarter has
        // returned. Any exception it throws is not reflected in the result map.
        ThreadPools.executeOnce("assStarter", () -> {
            IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
            // A null mrpRunLogId becomes 0L, so the runner always receives a non-null Long.
            long tempMrpRunLogId = mrpRunLogId == null ? 0L : mrpRunLogId;
            MRPRunner4Ass runner4Ass = new MRPRunner4Ass(Long.valueOf(tempMrpRunLogId));
            // A business plan is set only for a non-null, non-zero id; otherwise the runner keeps
            // its default.
            if(bizPlanId != null && bizPlanId != 0){
                runner4Ass.setAssBizPlanId(bizPlanId);
            }
            runner4Ass.run(env);
        });

        return result;
    }


    /**
     * 创建运算日志
     * @param orgId 组织ID
     * @param planId 供应评估方案ID
     * @return 运算日志 DynamicObject
     */
    private DynamicObject createRunLog(Long orgId, Long planId) {
          DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");

          DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, "mrp_materialplan");

          DynamicObject runLog = BusinessDataServiceHelper.newDynamicObject("mrp_assmaterial_log");

          // The id is assigned here, before the save, so it is fixed when the code rule is
          // evaluated and can be returned right after saving.
          long id = ID.genLongId();
          runLog.set("id", id);

          // The same organisation object serves as both the creating and the using organisation.
          runLog.set("createorg", org);
          runLog.set("useorg", org);

          //运算类型
          runLog.set("runtype", "ASS");
          //计划类型
          runLog.set("plantype", PlanModel.getPlanType(plan));

          // These fields take char values, while calculatestatus and ctrlstrategy below are set as
          // strings.
          runLog.set("clearstatus", 'A');
          runLog.set("status", 'C');
          runLog.set("enable", '1');
          // 计划方案ID
          runLog.set("plangram", planId);
          // 计划方案编码
          runLog.set("programnumber", plan.getString("number"));
          // 计划方案名称
          runLog.set("programname", plan.getString("name"));
          // 计划日期
          runLog.set("plandate", new Date());
          // 计划员
          runLog.set("creator", RequestContext.get().getCurrUserId());
          // Stores the current-locale display name of the mrp_assessmentplan entity, and the next
          // line stores its key.
          runLog.set("operatmode", EntityMetadataCache.getDataEntityType("mrp_assessmentplan")
                  .getDisplayName().getLocaleValue());
          runLog.set("operatmodekey", "mrp_assessmentplan");
          runLog.set("calculatestatus", "D");
          // 计划起始时间
          runLog.set("startdate", new Date());
          runLog.set("ctrlstrategy", "7");

          //计划方案实体
          runLog.set("plangramentity", "mrp_materialplan");
          // The key-part and purchase-option flags are copied from the loaded plan, so the run
          // uses the plan's settings at creation time.
          runLog.set("iskeypart", plan.getBoolean("iskeypart"));
          runLog.set("ispurchaseopt", plan.getBoolean("ispurchaseopt"));
          return runLog;
    }

}
