/*
 * Stand-in for the calc node's kitting (CPS) flavour of the dependent-requirement step: it finds
 * BOMs and child dates as the MRP step does.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public class CPSDependentReqStep extends MRPMDependentReqNewStep {

    public CPSDependentReqStep(IMRPEnvProvider ctx) {
        super(ctx);
    }
}
