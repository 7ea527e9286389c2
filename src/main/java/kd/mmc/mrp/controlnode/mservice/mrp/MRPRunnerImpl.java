/*
 * Serves as the control-node entry point for MRP runs. Each starter builds an environment from a
 * run log with MRPIntegrateFactory and runs a runner on the calling thread. Standard and
 * issued-plan runs use MRPRunner4Config, and business-plan runs use MRPRunner4Dispatch.
 * mrpStarterNoRunLog instead creates its own log and runs the dispatch runner on a thread pool.
 * The mutex methods pass through to AbstractMRPRunner.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Config;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4Dispatch;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.integrate.MRPIntegrateFactory;
import kd.mmc.mrp.integrate.entity.IssuePlanModel;
import kd.mmc.mrp.integrate.utils.CreateMrpLogUtils;
import kd.mmc.mrp.mservice.api.mrp.IMRPRunnerApi;

/**
 * @Description: MRP运算控制节点方法实现类
 */
public class MRPRunnerImpl implements IMRPRunnerApi {


    /**
     * MRP运算 启动器
     *
     * @param runLog 计算参数对象
     */
    @Override
    public void mrpStarter(DynamicObject runLog) {
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
        AbstractMRPRunner runner = new MRPRunner4Config();
        // Runs synchronously, so the caller blocks until the runner finishes.
        runner.run(env);
    }
    
    /**
     * 下达计划运算 启动器
     *
     * @param runLog 计算参数对象
     */
    @Override
    public void pomStarter(DynamicObject runLog){
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
        // The IssuePlanModel is swapped into the environment before run, so the same config runner
        // carries out an issued-plan run instead of a standard one.
        env.replaceService(new IssuePlanModel(env));
        AbstractMRPRunner runner = new MRPRunner4Config();
        runner.run(env);
    }

    /**
     * 用户自定义编排MRP运算 启动器
     *
     * @param runLog    计算参数对象
     * @param bizPlanId 业务计划ID
     */
    @Override
    public void mrpStarterByBizPlan(DynamicObject runLog, Long bizPlanId) {
        IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(runLog);
        // bizPlanId is passed to the dispatch runner unchecked, unlike the assessment starter,
        // which drops null or zero ids.
        AbstractMRPRunner runner  = new MRPRunner4Dispatch(bizPlanId);
        runner.run(env);
    }


    /**
     * 根据计划方案清除互斥信息
     * @param planId 计划方案ID
     * @param entityName 实体
     */
    @Override
    public void clearMutexByPlanId(String planId, String entityName) {
        AbstractMRPRunner.clearMutexByPlanId(planId, entityName);
    }

    @Override
    public void batchClearMutexByPlanId(Map<String, String> idNameMap) {
        // Each key is a plan id and each value the entity name for that plan. An empty map clears
        // nothing.
        for (Map.Entry<String, String> entry : idNameMap.entrySet()) {
            AbstractMRPRunner.clearMutexByPlanId(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Map<String, Object> mrpStarterNoRunLog(Long planId, Long bizPlanId, Long planorg, Boolean isllc, Long dataVersion, Long hisno, Boolean isbomcheck, Boolean isallowdateinpast) {
        
        Map<String, Object> map = new HashMap<>();
        //判断是否存在正在运行的计划，存在则不在运算。
        if (GlobalPlanHelper.isExistMRPRunning(planId)) {
            String errorMsg = ResManager.loadKDString("该计划方案存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                    "MRPRunnerImpl_1", "mmc-mrp-mservice-controlnode", new Object[0]);
            map.put("status", "B");
            map.put("errorMsg", errorMsg);
            return map;
        }
        // 无日志运算创建新日志
        DynamicObject mrpLog = CreateMrpLogUtils.createMrpLog(planId, planorg, isllc, dataVersion, isbomcheck, isallowdateinpast, hisno);
        // A null log is reported as a missing code rule for the MRP run log. In that case no logId
        // is returned and nothing is queued.
        if (mrpLog == null) {
            String errorMsg = ResManager.loadKDString("MRP运算日志编码规则不存在。" , "MRPRunnerImpl_2", "mmc-mrp-mservice-controlnode", new Object[0]);
            map.put("status", "B");
            map.put("errorMsg", errorMsg);
        } else {
            // The id is returned while the run continues in the background. The success map has no
            // status key, and failures in the run are not reported through it.
            map.put("logId", mrpLog.getLong("id"));
            ThreadPools.executeOnce("mrpStarterNoRunLog", () -> {
                IMRPEnvProvider env = MRPIntegrateFactory.createMRPEnv(mrpLog);
                MRPRunner4Dispatch mrpRunner4Dispatch = new MRPRunner4Dispatch(bizPlanId);
                mrpRunner4Dispatch.run(env);
            });
        }
        return map;
    }
    
}
