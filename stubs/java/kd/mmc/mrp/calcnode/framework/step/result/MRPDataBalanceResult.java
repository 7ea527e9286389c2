/*
 * Stand-in for the calc node's result of a data balance step (MRPMDataBalanceStep): the balance
 * itself goes into the context's balance details, and no caller reads anything from the result.
 */
package kd.mmc.mrp.calcnode.framework.step.result;

public class MRPDataBalanceResult {
}
