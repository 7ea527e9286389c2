/*
 * Drives one complete MRP run: it starts the state manager's master check, optionally sets up the
 * MQ controller, and registers the runner. It then executes the ordered steps one by one and
 * writes a progress log entry before each. A failure in any step diverts control to a final
 * MRPMRunEnd step that records a manual or error stop. Whether the run succeeds or fails, the
 * finally block releases the mutex, destroys the MQ controller, clears caches, deregisters the
 * runner, saves the step log and tears down the context. It then marks the master as terminated
 * and removes the context from MRPCalcManager.
 */
package kd.mmc.mrp.controlnode.framework.runner.worker;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.mq.rabbit.RabbitMQEnvProvider;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.runner.MRPCalcManager;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.utils.ExceptionRecordUtil;
import kd.mmc.mrp.utils.MRPCalcStateManager;
import kd.mmc.mrp.utils.MRPUtil;

/**
 * MRP的总控运行器。
 *
 */
public class MRPRunner implements Runnable {

    /**
     * Owner of the mutex and the MQ controller setup; the same instance is registered with
     * MRPCalcManager under the context id for the length of the run.
     */
    private AbstractMRPRunner runner;
    /** 运行环境变量 */
    private IMRPEnvProvider ctx;
    /** 运行步骤 */
    private List<IMRPStep> steps;

    private static final Log logger = LogFactory.getLog(MRPRunner.class);
    /**
     * Created in the constructor, so it exists before run() starts its master check thread.
     */
    private MRPCalcStateManager stateManager;

    public MRPRunner(IMRPEnvProvider ctx, List<IMRPStep> steps, AbstractMRPRunner runner) {
        this.ctx = ctx;
        this.steps = steps;
        this.runner = runner;
        // The callback forwards worker and manual terminations to the MQ manager; master loss and
        // master termination are ignored.
        MRPCalcStateManager.CallBack callback = createCallback();
        stateManager = new MRPCalcStateManager(ctx.getMRPContextId(), callback);

    }

    /**
     * Exposes the state manager so callers can signal terminations that reach the callback below.
     */
    public MRPCalcStateManager getStateManager() {
        return stateManager;
    }

    private MRPCalcStateManager.CallBack createCallback() {
        return new MRPCalcStateManager.CallBack() {

            @Override
            public void masterLost() {

            }

            @Override
            public void masterTerminated() {

            }

            @Override
            public void workerTerminated() {
                doWorkerTerminated();
            }

            @Override
            public void manuTerminated() {
                doManuTerminated();
            }
        };
    }

    protected void doManuTerminated() {
        ctx.getMQManager().markManuTerminated();
    }

    protected void doWorkerTerminated() {

        // Reports the failure with no event and the exception the state manager stored at
        // termination.
        ctx.getMQManager().markFailed(null, stateManager.getTerminatedException());

    }

    @Override
    public void run() {
        // percent is the running progress value; i is the log index of the current step and is
        // reused by the failure path.
        int percent = 0, i = 0;
        IMRPExecuteLogRecorder lr = ctx.createLogRecorder();
        MRPExecuteStatus status;
        try {
            stateManager.startMasterCheckThread();
            if (MRPUtil.isByMQ()) {
                runner.initMRPControllerMQ();
                // 清理无关的历史mq
                try {
                    logger.warn(String.format("ctxid: %s, mrprunner-main-inst-mq-provider-info",ctx.getMRPContextId()));
                    RabbitMQEnvProvider provider  = new RabbitMQEnvProvider();
                    // Clearing unrelated queues is best effort; any Throwable is logged and the
                    // run continues.
                    provider.clearUnRelatedQueues((Integer) ctx.getCfgValue(EnvCfgItem.MQ_CLEAR_DAY_SPAN),true);
                    logger.warn(String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-successed",ctx.getMRPContextId()));
                }catch (Throwable e){
                    logger.error(String.format("ctxid: %s, mrprunner-main-inst-clear-dead-mq-failed", ctx.getMRPContextId()), e);
                }
            }

            MRPCalcManager.registRunner(ctx.getMRPContextId(), runner);
            // 计算每步的进度占比，单步占满100时按90计
            int n = new BigDecimal("100").divide(new BigDecimal(steps.size()), 0, RoundingMode.UP).intValue();
            if (n >= 100) {
                n = 90;
            }

            lr.initMRPRunLog();
            int stepSize = steps.size();
            Iterator<IMRPStep> iter = steps.iterator();
            while (iter.hasNext()) {
                i++;
                percent += n;
                IMRPStep step = iter.next();
                // 进度上限为100
                if (percent > 100) {
                    percent = 100;
                }
                // 仅最后一步记为100%，其他步骤最大为99%
                if (percent == 100 && i != stepSize && iter.hasNext()) {
                    percent = 99;
                }
                step.createStepLog(i, percent);

                //环境状态测试
                ctx.testEnvStatus();

                step.execute();
                // After a parallel step the numbering is rebased on its inner step count. For
                // example, with stepSize 6, i 2 and 5 inner steps, innerCount is 6, stepSize
                // becomes 10 and i becomes 6, so the next step is logged as 7.
                if (step instanceof MRPMParallelExecuteStep) {
                    int innerCount = ((MRPMParallelExecuteStep)step).getInnerStepCount() - 1;
                    stepSize = stepSize - i + innerCount;
                    i=innerCount;
                }
                // A step may leave an MRPBizException in the thread cache instead of throwing it.
                // It is removed before being rethrown so the thread does not see it again.
                MRPBizException exception = (MRPBizException) ThreadCache.get("exception");
                if(exception != null){
                    ThreadCache.remove("exception");
                    throw exception;
                }
                // Removal happens only after the step succeeds, which keeps the failed step in the
                // list for the failure path.
                iter.remove();
            }

        } catch (Throwable e) {
            logger.error("MRPRunner:", e);
            if(e instanceof MRPManuStopException) {
                status = MRPExecuteStatus.MANU_STOP;
            } else {
                status = MRPExecuteStatus.ERROR_STOP;
            }
            // If a parallel step is among the unfinished steps, the end step's index is based on
            // its inner step count rather than the last i.
            Iterator<IMRPStep> iter = steps.iterator();
            while (iter.hasNext()) {
                IMRPStep step = iter.next();
                if (step instanceof MRPMParallelExecuteStep) {
                    i = ((MRPMParallelExecuteStep)step).getInnerStepCount() - 1;
                    break;
                }
            }

            MRPMRunEnd step = new MRPMRunEnd(ctx, e, status);
            if (percent > 100) {
                percent = 100; // 进度上限为100
            }
            try {
                step.createStepLog(i + 1, percent);
                step.execute();
            } catch (Throwable t) {
                logger.error("MRPRunner", t);
            }
            // Returning here still runs the finally block, so cleanup happens on every exit.
            return;

        } finally {
            //释放互斥锁
            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                runner.releaseMutex();
                return null;
            });
            if (MRPUtil.isByMQ()) {
                ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                    ctx.getMQManager().destroyMRPControllerMQ(ctx.getMRPContextId());
                    return null;
                });
            }

            //清理缓存
            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                MRPCacheManager.clearCache(ctx);
                return null;
            });
            //注销运行器
            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                MRPCalcManager.destroyRunner(ctx.getMRPContextId());
                return null;
            });
            //保存步骤日志
            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                lr.saveStepLog(true);
                return null;
            });
            // 释放资源
            ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
                ctx.tearDown();
                return null;
            });

            //终止状态管理并移除环境
            onTerminated();
            //动态GC
            boolean isDynamicGC = (boolean)ctx.getCfgValue(EnvCfgItem.DYNAMIC_GC_ENABLED);
            if (isDynamicGC) {
                MRPCalcStateManager.doFullGC();
            }
        }

    }

    /**
     * Marks the master terminated and stops its check thread before shutting the context down, so
     * the master check thread stops before the context is removed.
     */
    private void onTerminated() {
        // 标记主控已终止
        ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
            stateManager.setMasterTerminated();
            return null;
        });
        // 停止主控检查线程
        ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
            stateManager.stopMasterWorker();
            return null;
        });

        ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
            MRPCacheManager.clearCache(ctx);
            return null;
        });


        // 完成了控制流程后才把环境停掉
        String mrpContextId = ctx == null ? " " : ctx.getMRPContextId();

        ExceptionRecordUtil.executeTryCatchRecordLog(() -> {
            // Looks the context up again by id, shadowing the field, so a context already removed
            // from MRPCalcManager is skipped.
            IMRPEnvProvider ctx = MRPCalcManager.getContext(mrpContextId);
            if (ctx != null) {
                // 仅记录状态
                ctx.setShutdown();
                // 移除掉ctx的缓存，不再提供服务
                MRPCalcManager.removeContext(mrpContextId);
            }
            return null;
        });
        logger.info("MRPRunner (ctxId=" + mrpContextId + ") terminated");

    }
}
