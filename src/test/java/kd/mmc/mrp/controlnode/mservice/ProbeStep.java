/*
 * Test step: notes the plan model of the run it belongs to and, while a latch is set, holds the
 * run (and so its plan's mutex) until the latch opens.
 */
package kd.mmc.mrp.controlnode.mservice;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.entity.PlanModel;

public class ProbeStep extends AbstractMRPStep {

    static volatile Class<?> planModel;

    static volatile CountDownLatch hold;

    public ProbeStep(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return "Probe";
    }

    @Override
    protected void innerExecute() {
        planModel = ctx.getService(PlanModel.class).getClass();
        CountDownLatch latch = hold;
        if (latch != null) {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
