/*
 * The environment of one MRP run: its run log, a context id unique to the run, the services of
 * the run by class, configuration values, custom parameters, the event manager and the log
 * recorders that write the run log's step entries.
 */
package kd.mmc.mrp.framework;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.CalcBalanceDetails;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public interface IMRPEnvProvider {

    String getMRPContextId();

    DynamicObject getRunLog();

    String getRunLogNumber();

    /** The run type code of the log (runtype). */
    String getRunMode();

    String getRunModeName();

    /** The plan org (createorg) id of the log as text. */
    String getRunLogPlanOrgId();

    String getRunLogPlanOrgName();

    /** The plan scheme (plangram) id of the log as text, null when the log has none. */
    String getPlanId();

    Date getPlanDate();

    /** The run's service of that type, created on first use; null when it cannot be created. */
    <T> T getService(Class<T> type);

    /** Registers the service in place of the one of the same service type (e.g. a PlanModel). */
    void replaceService(Object service);

    /** The configured value of the item, or its default. */
    Object getCfgValue(EnvCfgItem item);

    void preLoadSysConfiguration();

    void putCustomParams(String key, String value);

    /** The custom parameter, or null when it is not set. */
    String getCustomParams(String key);

    /** Throws MRPManuStopException when the run was stopped or the environment shut down. */
    void testEnvStatus();

    void setShutdown();

    void tearDown();

    IMRPExecuteLogRecorder createLogRecorder();

    /** The ORM for live queries of the run. */
    ORM getORM();

    /** The run's event manager, the same instance on every call. */
    IMRPEventManager getMQManager();

    /** The environment as extension plug-ins get it: this environment. */
    default IMRPEnvProvider getMrpSdkEnv() {
        return this;
    }

    /** The plan info of the material (realplanmode, materialattr, ...) when its plan is the org's; else null. */
    Map<String, Object> getMaterialPlanInfo(String materialId, String orgId);

    /**
     * The plan info of the material in a plan-info version; the run holds only the current plan
     * info, which a null version (the form the steps use) asks for.
     */
    default Map<String, Object> getMaterialPlanInfo(String materialId, String orgId, String versionId) {
        return getMaterialPlanInfo(materialId, orgId);
    }

    /** The run's requirement table (filled when the run starts), the same instance on every call. */
    RequirementDataTable requireDatas();

    /** The run's supply table, the same instance on every call. */
    SupplymentDataTable supplyDatas();

    /** The run's BOM structure with its low-level codes, the same instance on every call. */
    BOMStructDataTable bomDatas();

    /**
     * The balance details (requirement-supply mappings) of the calculation on this environment,
     * shared with the copies made from it (MRPUtil.clone) once it exists.
     */
    CalcBalanceDetails calcBalanceDetails();

    /**
     * Appends the cached rows (table column order) of one data key of the material to the
     * requirement or supply table; a row the table already holds (same data source, bill, bill
     * entry and material, e.g. loaded when the run started) is not added again.
     */
    void restoreTableDatas(String dataSourceId, String eventId, String materialId, List<Object[]> rows, boolean isRequire);

    /** Ids of the materials enabled for the run (with a material plan); the live set. */
    Set<String> getEnableMaterialIds();

    /** Fills the material attribute of the requirement rows that have none from the material's plan info. */
    void loadRequireMaterialExtProps();

    /** Fills the material attribute of the supply rows that have none from the material's plan info. */
    void loadSupplyMaterialExtProps();

    /** The auxiliary property (flex) values of the run's rows. */
    FlexDataTable getFlexDataTable();

    /** Display name of the bill a new supply of a material with that attribute becomes. */
    String getRelatedSupplyBillType(int materialAttr);

    /** Ids of the plan's require orgs. */
    Set<String> getRequirorgs();

    /** Whether quantities are converted by the yield rate (plan field isyield). */
    boolean isYield();

    /** How requirement priorities are applied (plan field prioritylevelapplytype; STATIC by default). */
    PriorityLevelApplyType getPriorityLevelApplyType();

    /** How requirement priorities are obtained (plan field prioritylevelcalcmode; INHERIT by default). */
    PriorityLevelCalcMode getPriorityLevelCalcMode();

    /** Publishes the event to the calc nodes; wait4Response waits for its answer. */
    void runTask(MRPEvent event);

    void wait4Response();

    void wait4Response(boolean intermediate);
}
