/*
 * The first step of every run: marks the run log running with its start time (the progress is set
 * when the step's entry is logged) and saves it, then loads the run's data (MRPDataLoader) and
 * writes the loaded row counts into its entry.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.util.Date;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.MRPDataLoader;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

public class MRPMRunStart extends AbstractMRPStep {

    public MRPMRunStart(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return ResManager.loadKDString("运算开始", "MRPMRunStart_0", "mmc-mrp-mservice-controlnode");
    }

    @Override
    protected void innerExecute() {
        DynamicObject runLog = ctx.getRunLog();
        synchronized (runLog) {
            runLog.set("calculatestatus", MRPExecuteStatus.RUNNING.getAlias());
            runLog.set("startdate", new Date());
        }
        lr.saveStepLog(false);
        // The run's data (requirement and supply data sources, BOM structure with low-level
        // codes) is loaded here, after the log is marked running.
        MRPDataLoader loader = new MRPDataLoader(ctx);
        dataAmount = loader.load();
        lr.updateStepLog("entrydetailmsg", String.format(ResManager.loadKDString(
            "需求数据：%1$s行，供应数据：%2$s行，BOM结构：%3$s行，低层码：%4$s层。", "MRPMRunStart_1",
            "mmc-mrp-mservice-controlnode"), loader.getRequireRows(), loader.getSupplyRows(),
            ctx.bomDatas().size(), ctx.bomDatas().getLLC().size()));
    }
}
