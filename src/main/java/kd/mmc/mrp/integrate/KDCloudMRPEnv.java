/*
 * The environment of an MRP run, built from its run log. It reads from the log the number, the
 * run type (runtype, named by operatmode), the plan org (createorg), the plan scheme (plangram)
 * and the plan date (plandate). The context id is new for every environment. Services are kept
 * by service type (the topmost class below Object, so IssuePlanModel serves as PlanModel) and
 * created on first use through a constructor taking the environment, or a no-argument one.
 * A stop request is the stored log's calculatestatus turning to the manual-stop code.
 * It holds the run's requirement, supply and BOM tables (filled by MRPDataLoader when the run
 * starts, or restored from the run's cache on a calc node's copy) and the plan settings read
 * through them (yield, priority application and calculation).
 */
package kd.mmc.mrp.integrate;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.mmc.mrp.exception.MRPManuStopException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.MRPExecuteLogRecorder;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.MRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelApplyType;
import kd.mmc.mrp.model.enums.strategy.PriorityLevelCalcMode;
import kd.mmc.mrp.model.table.CalcBalanceDetails;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.FlexDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;

public class KDCloudMRPEnv implements IMRPEnvProvider, Cloneable {

    /** The stored log is read for a stop request at most this often. */
    private static final long STOP_CHECK_MILLIS = 200;

    protected final DynamicObject runLog;

    private final String contextId;

    private final Date createTime = new Date();

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private final Map<EnvCfgItem, Object> cfgValues = new ConcurrentHashMap<>();

    private final Map<String, String> customParams = new ConcurrentHashMap<>();

    private IMRPEventManager mqManager;

    // The run's data, loaded when the run starts (MRPDataLoader) or restored from the cache.
    private RequirementDataTable requireDatas = new RequirementDataTable();

    private SupplymentDataTable supplyDatas = new SupplymentDataTable();

    private final BOMStructDataTable bomDatas = new BOMStructDataTable();

    /** Created on first use; a copy made after that shares it (see copy). */
    private CalcBalanceDetails balanceDetails;

    private volatile boolean shutdown;

    private boolean stopped;

    /** A stop counts once the stored log was seen in another status: an old stop does not. */
    private boolean seenNotStopped;

    private long lastStopCheck;

    public KDCloudMRPEnv(DynamicObject runLog) {
        this.runLog = runLog;
        this.contextId = runLog.getPkValue() + "-" + UUID.randomUUID();
        this.seenNotStopped = !MRPExecuteStatus.MANU_STOP.getAlias().equals(runLog.getString("calculatestatus"));
        preLoadSysConfiguration();
    }

    @Override
    public String getMRPContextId() {
        return contextId;
    }

    @Override
    public DynamicObject getRunLog() {
        return runLog;
    }

    @Override
    public String getRunLogNumber() {
        return runLog.getString("number");
    }

    @Override
    public String getRunMode() {
        return runLog.getString("runtype");
    }

    @Override
    public String getRunModeName() {
        String name = runLog.getString("operatmode");
        return name == null || name.isEmpty() ? getRunMode() : name;
    }

    @Override
    public String getRunLogPlanOrgId() {
        return refId("createorg");
    }

    @Override
    public String getRunLogPlanOrgName() {
        Object org = runLog.get("createorg");
        return org instanceof DynamicObject ? ((DynamicObject) org).getString("name") : runLog.getString("createorg.name");
    }

    @Override
    public String getPlanId() {
        return refId("plangram");
    }

    /** The id of a reference field as text (the field holds the record or its id); null when empty. */
    private String refId(String field) {
        Object value = runLog.get(field);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null || "0".equals(value.toString()) || value.toString().isEmpty()) {
            return null;
        }
        return value.toString();
    }

    @Override
    public Date getPlanDate() {
        Date date = runLog.getDate("plandate");
        return date == null ? createTime : date;
    }

    @Override
    public synchronized <T> T getService(Class<T> type) {
        if (type == IMRPEventManager.class) {
            return type.cast(getMQManager());
        }
        Class<?> key = serviceType(type);
        Object service = services.get(key);
        if (service == null) {
            service = createService(type);
            if (service == null) {
                return null;
            }
            services.put(key, service);
        }
        return type.isInstance(service) ? type.cast(service) : null;
    }

    @Override
    public void replaceService(Object service) {
        services.put(serviceType(service.getClass()), service);
    }

    private static Class<?> serviceType(Class<?> type) {
        Class<?> c = type;
        while (c.getSuperclass() != null && c.getSuperclass() != Object.class) {
            c = c.getSuperclass();
        }
        return c;
    }

    private Object createService(Class<?> type) {
        if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
            return null;
        }
        try {
            for (Constructor<?> con : type.getConstructors()) {
                Class<?>[] params = con.getParameterTypes();
                if (params.length == 1 && params[0].isInstance(this)) {
                    return con.newInstance(this);
                }
            }
            return type.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            return null;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException("Cannot create service " + type.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create service " + type.getName(), e);
        }
    }

    @Override
    public Object getCfgValue(EnvCfgItem item) {
        Object value = cfgValues.get(item);
        return value == null ? item.getDefaultValue() : value;
    }

    /** Takes the configured values from the system properties "mrp.cfg.<ITEM>". */
    @Override
    public void preLoadSysConfiguration() {
        for (EnvCfgItem item : EnvCfgItem.values()) {
            Object value = item.getSysValue();
            if (value != null) {
                cfgValues.put(item, value);
            }
        }
    }

    @Override
    public void putCustomParams(String key, String value) {
        if (value == null) {
            customParams.remove(key);
        } else {
            customParams.put(key, value);
        }
    }

    @Override
    public String getCustomParams(String key) {
        return customParams.get(key);
    }

    @Override
    public void testEnvStatus() {
        if (shutdown || isStopRequested()) {
            throw new MRPManuStopException();
        }
    }

    private synchronized boolean isStopRequested() {
        long now = System.currentTimeMillis();
        if (stopped || now - lastStopCheck < STOP_CHECK_MILLIS) {
            return stopped;
        }
        lastStopCheck = now;
        if (!MRPExecuteStatus.MANU_STOP.getAlias().equals(MRPExecuteLogRecorder.getStoredStatus(runLog))) {
            seenNotStopped = true;
        } else if (seenNotStopped) {
            stopped = true;
        }
        return stopped;
    }

    @Override
    public void setShutdown() {
        shutdown = true;
    }

    /** Drops the run's services, custom parameters and table rows. */
    @Override
    public void tearDown() {
        services.clear();
        customParams.clear();
        requireDatas.clear();
        supplyDatas.clear();
        bomDatas.clear();
    }

    @Override
    public IMRPExecuteLogRecorder createLogRecorder() {
        return new MRPExecuteLogRecorder(this);
    }

    @Override
    public ORM getORM() {
        return ORM.create();
    }

    @Override
    public synchronized IMRPEventManager getMQManager() {
        if (mqManager == null) {
            mqManager = new MRPEventManager(this);
        }
        return mqManager;
    }

    /**
     * A copy for a calc node (MRPUtil.clone): the same run, i.e. context id, log, services,
     * parameters, BOM structure and event manager, with its own copies of the requirement and
     * supply tables, so that its work on them leaves the run's tables as they are. The balance
     * details are shared when this environment has them already (a calc node's copy cloned
     * again saves what its clone balanced); a copy made before gets its own on first use.
     */
    public KDCloudMRPEnv copy() {
        try {
            KDCloudMRPEnv c = (KDCloudMRPEnv) super.clone();
            c.requireDatas = new RequirementDataTable();
            c.supplyDatas = new SupplymentDataTable();
            copyRows(requireDatas, c.requireDatas);
            copyRows(supplyDatas, c.supplyDatas);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void copyRows(DataTable from, DataTable to) {
        synchronized (from) {
            for (Object[] row : from.getSrcDatas().getDatas()) {
                to.addRow(row);
            }
        }
    }

    @Override
    public RequirementDataTable requireDatas() {
        return requireDatas;
    }

    @Override
    public SupplymentDataTable supplyDatas() {
        return supplyDatas;
    }

    @Override
    public BOMStructDataTable bomDatas() {
        return bomDatas;
    }

    @Override
    public synchronized CalcBalanceDetails calcBalanceDetails() {
        if (balanceDetails == null) {
            balanceDetails = new CalcBalanceDetails();
        }
        return balanceDetails;
    }

    @Override
    public void restoreTableDatas(String dataSourceId, String eventId, String materialId, List<Object[]> rows,
        boolean isRequire) {
        DataTable table = isRequire ? requireDatas : supplyDatas;
        if (rows == null) {
            return;
        }
        synchronized (table) {
            Set<String> held = new HashSet<>();
            for (Integer idx : table.getMaterialRows(materialId)) {
                held.add(rowKey(table, table.getSrcDatas().getDatas().get(idx)));
            }
            List<Object[]> fresh = new ArrayList<>(rows.size());
            for (Object[] row : rows) {
                if (row != null && !held.contains(rowKey(table, row))) {
                    fresh.add(row);
                }
            }
            table.appendRows(materialId, fresh);
        }
    }

    /** Columns that tell a row apart: data source, bill entity, bill, bill entry, material. */
    private static final String[] ROW_KEY_COLS = {CommonField.__MODEL_NUMBER__.name(),
        RequireField.BILL_ENTITY.getName(), RequireField.BILLID.getName(), RequireField.BILLENTRYID.getName(),
        RequireField.MATERIAL.getName()};

    private static String rowKey(DataTable table, Object[] row) {
        StringBuilder sb = new StringBuilder();
        for (String col : ROW_KEY_COLS) {
            Integer i = table.getColIdx().get(col);
            sb.append(i == null || i >= row.length ? null : row[i]).append('|');
        }
        return sb.toString();
    }

    @Override
    public FlexDataTable getFlexDataTable() {
        return new FlexDataTable(requireDatas, supplyDatas);
    }

    /** A purchased part becomes a purchase order (pm_purorderbill), any other a planned order (mrp_planorder). */
    @Override
    public String getRelatedSupplyBillType(int materialAttr) {
        String entity = materialAttr == MaterialAttribute.PURCHASEDPART.getValue() ? "pm_purorderbill" : "mrp_planorder";
        return EntityMetadataCache.getDataEntityType(entity).getDisplayName().toString();
    }

    @Override
    public Set<String> getEnableMaterialIds() {
        return getService(MtPlanInfoModel.class).getEnabledMaterialIds();
    }

    @Override
    public void loadRequireMaterialExtProps() {
        loadMaterialAttr(requireDatas, RequireField.MATERIAL.getName(), RequireField.MATERIALATTR.getName());
    }

    @Override
    public void loadSupplyMaterialExtProps() {
        loadMaterialAttr(supplyDatas, SupplyField.MATERIAL.getName(), SupplyField.MATERIALATTR.getName());
    }

    /** Sets the material attribute of the rows without one from their material's plan info (materialattr). */
    private void loadMaterialAttr(DataTable table, String materialCol, String attrCol) {
        for (int i = 0; i < table.size(); i++) {
            Object material = table.getValue(materialCol, i);
            if (material == null || table.getValue(attrCol, i) != null) {
                continue;
            }
            Map<String, Object> info = getMaterialPlanInfo(String.valueOf(material), null);
            Object attr = info == null ? null : info.get("materialattr");
            if (attr != null && !String.valueOf(attr).trim().isEmpty()) {
                table.updateValue(attrCol, i, Integer.valueOf(String.valueOf(attr).trim()));
            }
        }
    }

    @Override
    public Set<String> getRequirorgs() {
        return getService(PlanModel.class).getRequirorgs();
    }

    @Override
    public boolean isYield() {
        return getService(PlanModel.class).isPlanFlag("isyield");
    }

    @Override
    public PriorityLevelApplyType getPriorityLevelApplyType() {
        Object v = getService(PlanModel.class).getPlanDataByParam("prioritylevelapplytype", "");
        return PriorityLevelApplyType.DYNAMIC.name().equals(String.valueOf(v)) ? PriorityLevelApplyType.DYNAMIC
            : PriorityLevelApplyType.STATIC;
    }

    @Override
    public PriorityLevelCalcMode getPriorityLevelCalcMode() {
        Object v = getService(PlanModel.class).getPlanDataByParam("prioritylevelcalcmode", "");
        return PriorityLevelCalcMode.RECALC.name().equals(String.valueOf(v)) ? PriorityLevelCalcMode.RECALC
            : PriorityLevelCalcMode.INHERIT;
    }

    @Override
    public Map<String, Object> getMaterialPlanInfo(String materialId, String orgId) {
        Map<String, Map<String, Object>> infos = getService(MtPlanInfoModel.class).getMaterialPlanInfos();
        if (!infos.containsKey(materialId)) {
            getService(RequireDataModel.class).initMaterialPlanInfos(false, Collections.singleton(materialId));
        }
        Map<String, Object> info = infos.get(materialId);
        return info == null || orgId == null || orgId.equals(String.valueOf(info.get("org"))) ? info : null;
    }

    @Override
    public void runTask(MRPEvent event) {
        getMQManager().publishCalcEvent(event);
    }

    @Override
    public void wait4Response() {
        getMQManager().wait4Response();
    }

    @Override
    public void wait4Response(boolean intermediate) {
        getMQManager().wait4Response(intermediate);
    }
}
