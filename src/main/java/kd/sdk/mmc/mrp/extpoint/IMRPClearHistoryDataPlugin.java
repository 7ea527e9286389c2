/*
 * Extension point "MRP_CLEARHISTORYDATA_EXT": lets a customer change the filters that find the
 * history plan orders and collaborative plan bills an MRP run clears. Each method gets the run's
 * environment and the default filters and returns the filters to use.
 */
package kd.sdk.mmc.mrp.extpoint;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.mmc.mrp.framework.IMRPEnvProvider;

public interface IMRPClearHistoryDataPlugin {

    QFilter[] getPlanOrderClearFilters(IMRPEnvProvider env, List<QFilter> filters);

    QFilter[] getCollaborativeOrderClearFilters(IMRPEnvProvider env, List<QFilter> filters);
}
