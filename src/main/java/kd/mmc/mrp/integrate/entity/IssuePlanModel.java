/*
 * The plan model of an issued-plan run. It takes the place of the PlanModel service of the
 * environment, so the standard runner carries out an issued-plan run.
 */
package kd.mmc.mrp.integrate.entity;

import kd.mmc.mrp.framework.IMRPEnvProvider;

public class IssuePlanModel extends PlanModel {

    public IssuePlanModel(IMRPEnvProvider ctx) {
        super(ctx);
    }
}
