/*
 * Creates default material plan records for every material used by a manufacturing or super BOM
 * that has no plan yet, writing directly into the plan tables of the run's snapshot version.
 * syncMaterialPlan runs the steps in a fixed order: load the master ids of existing plans into
 * planIds, collect BOM materials per creating organization while skipping those ids, optionally
 * drop materials the inventory-level service reports, then call insertPlan. Each read tries the
 * snapshot visitor first and falls back to a live ORM query. Rows are written in batches of count
 * through createPlanObj, createPlanBySQL and executeSqlMaterialPlan, which share the counters and
 * the useMaterialIds set.
 */
package kd.mmc.mrp.controlnode.framework.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataService;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.consts.Tips;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.utils.SnapshotDataIntegrateUtils;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datasync.MMCSnapDataVisitor;

/**
 * 同步规则 物料计划
 *
 */
@SuppressWarnings("unused")
public class MRPMaterialIPlanSync extends AbstractMRPStep {
    private static final Log logger = LogFactory.getLog(MRPMaterialIPlanSync.class);
    /**
     * Master material ids that already have a plan. It must be filled before the BOM pass reads it
     * in loopBomDataDs, and it is emptied after that pass because nothing later reads it.
     */
    private HashSet<Long> planIds = new HashSet<>(0);
    /**
     * Union over all organizations of the materials still to sync. It drives the single
     * manufacturing-info query and is reported as the total in progress messages.
     */
    private final HashSet<Long> allMaterialIds = new HashSet<>(0);
    /**
     * Materials that already got a plan row in this run. A material used by several organizations
     * therefore gets only one plan, under whichever organization is iterated first.
     */
    private final HashSet<Long> useMaterialIds = new HashSet<>(0);
    private static final String algoKey = "MRPMaterialIPlanSync";
    private IMRPExecuteLogRecorder log = ctx.createLogRecorder();//运行日志
    /**
     * 用于查询物料计划，物料BOM的orm对象
     */
    private static final ORM orm = ORM.create();
    /**
     * Batch size: the parameter lists are flushed to the database each time they reach this many
     * rows.
     */
    private static final int count = 5000;
    private static final int logSize = 5000;
    /**
     * Rows handed to executeSqlMaterialPlan so far, counted before each batch runs; it becomes the
     * step's dataAmount.
     */
    int materialPlanUpdateSize = 0;
    /**
     * Incremented once per organization and material pair with no material attribute, so a
     * material missing info in two organizations counts twice.
     */
    int notFoundSize = 0;
    /**
     * Sum of the per-row JDBC update counts; it is used only in the detail log.
     */
    int materialPlanSize = 0;

    public MRPMaterialIPlanSync(IMRPEnvProvider ctx) {
        super(ctx);
    }

    @Override
    public String getStepDesc(Locale locale) {
        return Tips.getSyncMaterialPlanInfo();
    }

    @Override
    protected void innerExecute() {
        syncMaterialPlan();
    }

    public void syncMaterialPlan() {
        //获取已经存在物料计划ID
        String runLogNum = ctx.getRunLogNumber();
        Long versionId = SnapshotDataIntegrateUtils.getVersionIdByRunLogNumber(runLogNum);
        // Selects masterid aliased as materialId, so planIds holds master material ids, the same
        // kind of id the BOM rows carry and are compared against.
        planIds = getMaterialIds("mpdm_materialplan", "id,masterid as materialId", new QFilter[0], versionId);
        //获取BOM使用到的物料根据创建组织分组存储
        Map<Long, Set<Long>> orgToMaterials = getAllBOMMaterials(new QFilter[0], versionId);
        planIds.clear();
        //如果勾选库存层级计算，考虑库存层级计算实现，如果已经存在该物料的计算层级记录，就不需要同步物料计划
        removeInvLevel(orgToMaterials);
        insertPlan(orgToMaterials, versionId);
        dataAmount = materialPlanUpdateSize;
    }

    /**
     * 环境配置勾选了考虑库存后，不插入计算层级已经存在的物料，调用微服务实现
     */
    private void removeInvLevel(Map<Long, Set<Long>> orgToMaterials) {
        Boolean cfgValue = (Boolean) ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC);
        // Runs only when inventory-level calculation is configured; otherwise every collected
        // material goes on to insertion.
        if (cfgValue) {
            for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
                Set<Long> mIds = dispatchService(entry.getKey(), entry.getValue());
                // Removed from both the organization's set and the global union, so the material
                // is neither inserted nor included in the manufacturing-info query.
                entry.getValue().removeAll(mIds);
                allMaterialIds.removeAll(mIds);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Set<Long> dispatchService(Long org, Set<Long> mtSet) {
        // Remote call with the organization and its material set; the result is cast to a set of
        // material ids to exclude.
        return (Set<Long>) DispatchServiceHelper.invokeBizService("mpscmm",
                "msplan",
                "IMPDMCheckInvLevelService",
                "isexist",
                new Object[]{org, mtSet});
    }

    /**
     * 获取BOM的去重物料信息Map，key为创建组织。
     */
    @SuppressWarnings("rawtypes")
    public Map<Long, Set<Long>> getAllBOMMaterials(QFilter[] filters, Long versionId) {
        String etStr = "pdm_mftbom";
        // Manufacturing BOM query: the creating organization, the header material and the entry
        // material.
        String selectFields = "createorg, materialid, entry.entrymaterialid entrymaterialid";
        Map<Long, Set<Long>> orgToMaterials = new HashMap<>(16);

        //制造BOM和组装BOM,拆分为2个查询
        addBOMMaterials(filters, versionId, etStr, selectFields, orgToMaterials);
        etStr = "pdm_superbom";
        // Aliases the super BOM fields to the same column names, so loopBomDataDs reads both
        // results the same way and merges them into one map.
        selectFields = "createorg, material as materialid, entry.entrymaterial entrymaterialid";
        addBOMMaterials(filters, versionId, etStr, selectFields, orgToMaterials);
        return orgToMaterials;
    }

    private void addBOMMaterials(QFilter[] filters, Long versionId, String etStr, String selectFields, Map<Long, Set<Long>> orgToMaterials) {
        // Reads from the run's snapshot version first; when the visitor returns null, the same
        // entity and fields are read through the ORM instead.
        @SuppressWarnings("rawtypes")
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, null, etStr, selectFields, filters, null);
        try {
            if (ds == null) {
                ds = orm.queryDataSet(algoKey, etStr, selectFields, filters);
            }
            loopBomDataDs(ds, orgToMaterials);
        } finally {
            // Closes whichever data set was opened, even if reading the rows fails.
            if (ds != null) {
                ds.close();
            }
        }
    }

    @SuppressWarnings({"unchecked"})
    private void loopBomDataDs(DataSet ds, Map<Long, Set<Long>> orgToMaterials) {
        while (ds.hasNext()) {
            Row row = ds.next();
            Long org = row.getLong("createorg");
            Long materialid = row.getLong("materialid");
            Long entrymaterialid = row.getLong("entrymaterialid");
            // Each row yields at most two candidates, the header material and the entry material.
            // A header with several entries repeats its id, and the set and the later addAll
            // remove the duplicates.
            Set<Long> materials = new HashSet<>(2);
            materials.add(materialid);
            materials.add(entrymaterialid);
            // 0 marks an empty material reference. For example, header 7 with entry 0 leaves {7};
            // if 7 already has a plan, the row is skipped entirely.
            materials.remove(0L);
            if (planIds.contains(materialid)) {
                materials.remove(materialid);
            }
            if (planIds.contains(entrymaterialid)) {
                materials.remove(entrymaterialid);
            }

            if (materials.isEmpty()) {
                continue;
            }

            Set<Long> allMids = orgToMaterials.get(org);
            // The first set seen for an organization becomes the map value itself, and later rows
            // for that organization are added into it.
            if (allMids == null) {
                allMids = materials;
            } else {
                allMids.addAll(materials);
            }

            orgToMaterials.put(org, allMids);
            allMaterialIds.addAll(materials);
        }
    }

    /**
     * Inserts the plans organization by organization, then clears each organization's base-data
     * filter cache and refreshes the plan use range for every organization touched. Nothing is
     * done when no material survived the earlier filters.
     */
    public void insertPlan(Map<Long, Set<Long>> orgToMaterials, Long versionId) {
        if (orgToMaterials.isEmpty()) {
            return;
        }
        //获得快照表名
        String tablename = SnapshotDataIntegrateUtils.queryLatestSnapTableName(versionId, "scm", "t_mpdm_materialplan");
        String tablename_e = SnapshotDataIntegrateUtils.queryLatestSnapTableName(versionId, "scm", "t_mpdm_materialplan_e");
        if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
            logger.warn(String.format("MRPMaterialIPlanSync-select, materialPlan: table: %s,table_e: %s", tablename, tablename_e));
        }

        // One query fetches the material attribute of every material across all organizations,
        // keyed by master id; materials absent from it are later counted as not found.
        Map<Long, String> minfos = getMaterialInfos(allMaterialIds, versionId);
        // Read without a version id. When no group with this number exists, the id is 0 and that
        // value is written into every extension row.
        Long manufacturegroupObj = getManuFactureGroup("MTS10", null);

        StringBuilder insertSql = new StringBuilder();
        StringBuilder insertSql_e = new StringBuilder();

        // If either snapshot table name is missing, both fall back to the base tables, so main and
        // extension rows always land in a matching pair of tables.
        if (StringUtils.isBlank(tablename) || StringUtils.isBlank(tablename_e)) {
            tablename = "t_mpdm_materialplan";
            tablename_e = "t_mpdm_materialplan_e";
        }

        // This column order fixes the index of every value in the 16-element parameter array built
        // by createPlanBySQL.
        insertSql.append("insert ")
                .append(tablename)
                .append("(fid,fmasterid,fmaterialid,fcreateorgid,fmaterialattr,foperatorid,fctrlstrategy,fstatus,fenable,fplantag,fcreatorid,fcreatetime,fmodifierid,fmodifytime,fismrp,fadjustbatchstrtegy)")
                .append(" values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // 28 columns and 28 placeholders, matched by index to planParamsE; fid links each
        // extension row to its main row.
        insertSql_e.append("insert ").append(tablename_e)
                .append("(fid,fplanmode,fmanufacturegroupid,freversalpriority,fwriteoffdirection,fforwardperiod,fbackwardperiod,freservedtype,fyield,"
                        + "fwastagerate,fwastagerateformula,fleadtimetype,ffixedleadtime,fchangeleadtime,finspectionleadtime,fpreprocessingtime,fpostprocessingtime,fchangebatch,"
                        + "flotpolicy,fbatchqty,fbatchincrement,fminlotsize,fmaxlotsize,fseparatorsymbol,fintervalperiod,fpartitionbase,fdynamiccycle,ffixedperiod)")
                .append(" values (?,?,?,?,?,?,?,?,?,"
                        + "?,?,?,?,?,?,?,?,?,"
                        + "?,?,?,?,?,?,?,?,?,?)");

        //按照创建组织进行分组
        for (Map.Entry<Long, Set<Long>> entry : orgToMaterials.entrySet()) {
            // 物料计划拆分为主子插入，快照SQL是根据表名来拼接，需要给主子2个表名赋值
            createPlanObj(entry.getKey(), entry.getValue(), minfos, insertSql, insertSql_e, manufacturegroupObj);
            // 清除该组织的物料计划过滤缓存
            BaseDataService baseDataService = new BaseDataService();
            baseDataService.clearBaseDataFilterCache("mpdm_materialplan", entry.getKey());
        }
        //刷新物料计划的基础数据使用范围
        BaseDataServiceHelper.refreshBaseDataUseRange("mpdm_materialplan", new ArrayList<Long>(orgToMaterials.keySet()));
    }

    /**
     * 创建物料计划
     */
    private void createPlanObj(Long org, Set<Long> mIds, Map<Long, String> minfos, StringBuilder insertSql,
                               StringBuilder insertSql_e, Long manufacturegroup) {
        // The buffers are per organization, so a batch never mixes organizations and the remainder
        // is flushed before the next organization starts.
        List<Object[]> allParams = new ArrayList<>(count);
        List<Object[]> allParams_e = new ArrayList<>(count);
        // One id is reserved per material up front. The index advances for every material not yet
        // used, including those later rejected for missing info, so it never exceeds mIds.size().
        long[] ids = orm.genLongIds("mpdm_materialplan", mIds.size());
        int i = 0;
        // A null organization passes a null string to the control-strategy lookup; the result is
        // written into every row of this organization.
        String orgStr = (org == null) ? null : org.toString();
        String bdCtrlStrgy = BaseDataServiceHelper.getBdCtrlStrgy("mpdm_materialplan", orgStr);

        // 遍历物料id，创建列表，过滤已存在的物料id
        for (Long mid : mIds) {
            if (useMaterialIds.contains(mid)) {
                continue;
            }
            long fid = ids[i++];
            boolean flag = createPlanBySQL(allParams, allParams_e, insertSql, insertSql_e, org, mid, minfos.get(mid), manufacturegroup, fid, bdCtrlStrgy);
            // Only materials actually queued are marked as used. A material without an attribute
            // stays unmarked, so it is retried and counted again for the next organization.
            if (flag) {
                useMaterialIds.add(mid);
            }
        }
        //对剩余不足5000条的进行同步
        if (!allParams.isEmpty()) {
            executeSqlMaterialPlan(insertSql, insertSql_e, allParams, allParams_e);
            //更新（步骤运行详情提示）
            String info = String.format(ResManager.loadKDString("同步物料计划信息：需同步总量 %1$s条,已完成同步数量：%2$s 条,找不到物料生产信息：%3$s;", "MRPMaterialIPlanSync_1", "mmc-mrp-mservice-controlnode", new Object[0]),
                    allMaterialIds.size(), materialPlanUpdateSize, notFoundSize);
            // Saves the progress message after the final flush of this organization.
            log.updateStepLog("entrydetailmsg", info);
            log.saveStepLog(false);
        }
    }

    /**
     * 组装物料计划主表及分录的插入参数，达到批量数量后执行插入。
     */
    @SuppressWarnings("resource")
    private boolean createPlanBySQL(List<Object[]> allParams, List<Object[]> allParams_e, StringBuilder insertSql, StringBuilder insertSql_e, Long org, Long mid, String attr, Long manufacturegroup,
                                    long fid, String bdCtrlStrgy) {
        String logStartStr = "MRPMaterialIPlanSync-insert, materialPlan: fid:, material: , masterid:";
        //排错日志
        final StringBuilder logSb = new StringBuilder();
        final StringBuilder logmaterial = new StringBuilder();

        // A blank attribute means no manufacturing info was found. No row is queued, and false
        // tells the caller not to mark the material as used.
        if (StringUtils.isBlank(attr)) {
            notFoundSize++;
            return false;
        }
        Object[] planParams = new Object[16];
        // The master id and the material id both receive the same master material id.
        planParams[0] = fid;
        planParams[1] = mid;
        planParams[2] = mid;

        logmaterial.append('[');
        logmaterial.append(fid);
        logmaterial.append(',');
        logmaterial.append(mid);
        logmaterial.append(',');
        logmaterial.append(planParams[1]);
        logmaterial.append(']');

        //长度大于 5000 时打印
        if (logmaterial.length() > logSize) {
            logSb.append(logStartStr);
            logSb.append(logmaterial);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.info(logSb.toString());
            }
            logSb.delete(0, logSb.length());
            logmaterial.delete(0, logmaterial.length());
        }

        planParams[3] = org;
        planParams[4] = attr;
        // Operator, creator and modifier are all the current request user, and both timestamps are
        // taken when the row is built.
        planParams[5] = RequestContext.get().getCurrUserId();
        planParams[6] = bdCtrlStrgy;
        planParams[7] = "C"; // 提交
        planParams[8] = "1"; // 启用
        planParams[9] = "A";
        planParams[10] = RequestContext.get().getCurrUserId();
        planParams[11] = new Date();
        planParams[12] = RequestContext.get().getCurrUserId();
        planParams[13] = new Date();
        planParams[14] = true; // MRP运算
        planParams[15] = false; //已启动自动调整批量策略

        //物料计划_E
        Object[] planParamsE = new Object[28];
        // Each index follows the column list of insertSql_e; index 8 (fyield) gets 1 and every
        // other numeric column gets 0.
        planParamsE[0] = fid;
        planParamsE[1] = "D";
        planParamsE[2] = manufacturegroup;
        planParamsE[3] = "A";
        planParamsE[4] = "A";
        planParamsE[5] = new BigDecimal(0);
        planParamsE[6] = new BigDecimal(0);
        planParamsE[7] = "C";
        planParamsE[8] = new BigDecimal(1);
        planParamsE[9] = new BigDecimal(0);
        planParamsE[10] = "B";
        planParamsE[11] = "A";
        planParamsE[12] = new BigDecimal(0);
        planParamsE[13] = new BigDecimal(0);
        planParamsE[14] = new BigDecimal(0);
        planParamsE[15] = new BigDecimal(0);
        planParamsE[16] = new BigDecimal(0);
        planParamsE[17] = new BigDecimal(0);
        planParamsE[18] = "A";
        planParamsE[19] = new BigDecimal(0);
        planParamsE[20] = new BigDecimal(0);
        planParamsE[21] = new BigDecimal(0);
        planParamsE[22] = new BigDecimal(0);
        planParamsE[23] = "A";
        planParamsE[24] = new BigDecimal(0);
        planParamsE[25] = new BigDecimal(0);
        planParamsE[26] = new BigDecimal(0);
        planParamsE[27] = new BigDecimal(0);

        // Both lists grow together, so row n of the main batch and row n of the extension batch
        // share the same fid.
        allParams.add(planParams);
        allParams_e.add(planParamsE);

        //根据数量进行分批插入，5000条插入一次
        if (allParams.size() >= count) {
            // When count rows are reached (for example, at the 5000th queued material), the batch
            // is written and progress is saved. The lists are emptied here and again inside
            // executeSqlMaterialPlan.
            executeSqlMaterialPlan(insertSql, insertSql_e, allParams, allParams_e);
            allParams.clear();
            allParams_e.clear();
            //进度同步
            //更新（步骤运行详情提示）
            String info = String.format(ResManager.loadKDString("同步物料计划信息：需同步总量 %1$s条,已完成同步数量：%2$s 条,找不到物料生产信息：%3$s;", "MRPMaterialIPlanSync_1", "mmc-mrp-mservice-controlnode", new Object[0]),
                    allMaterialIds.size(), materialPlanUpdateSize, notFoundSize);
            log.updateStepLog("entrydetailmsg", info);
            log.saveStepLog(false);
        }


        //一次性打印
        if (logmaterial.length() > 0) {
            logSb.append(logStartStr);
            logSb.append(logmaterial);
            if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                logger.info(logSb.toString());
            }
        }
        return true;
    }

    /**
     * Writes one batch to both tables in its own new transaction, so every completed batch stays
     * committed whatever happens to later batches.
     */
    private void executeSqlMaterialPlan(StringBuilder insertSql, StringBuilder insertSql_e,
                                        List<Object[]> allParams, List<Object[]> allParams_e) {
        //新事务执行，异常时标记回滚
        try(TXHandle txHandle = TX.requiresNew()) {
            try {
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("MRPMaterialIPlanSync-insert, materialPlan: start exe count %s ", materialPlanUpdateSize));
                }
                // Incremented before the inserts run; if they throw, syncMaterialPlan never
                // reaches the dataAmount assignment.
                materialPlanUpdateSize += allParams.size();
                int[] res = DB.executeBatch(new DBRoute("scm"), insertSql.toString(), allParams);
                // Extension rows are inserted after the main rows in the same transaction; only
                // the main batch's counts are inspected.
                DB.executeBatch(new DBRoute("scm"), insertSql_e.toString(), allParams_e);
                for (int i : res) {
                    // -2 is the JDBC success-without-count value and is counted as one row;
                    // positive counts are added as returned.
                    if (i == -2) {
                        materialPlanSize++;
                    } else if (i > 0) {
                        materialPlanSize += i;
                    }
                }
                allParams.clear();
                allParams_e.clear();
                if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG))) {
                    logger.warn(String.format("MRPMaterialIPlanSync-insert, materialPlan: end exe count %s,materialPlanSize:%s,res:%s ", materialPlanUpdateSize, materialPlanSize, res));
                }
            } catch (Throwable t) {
                logger.error("MRPMaterialIPlanSync-insert, materialPlan: exe faild ", t);
                // Rolls back both inserts of this batch only, then rethrows as a business
                // exception carrying the stack trace text, which stops the remaining batches and
                // organizations.
                txHandle.markRollback();
                throw new KDBizException(String.format(ResManager.loadKDString("物料计划信息新增失败:%s", "MRPMaterialIPlanSync_2", "mmc-mrp-mservice-controlnode", new Object[0]),
                        MRPUtil.getStackTrace(t)));
            }
        }
    }

    /**
     * Looks up the id of the strategy group with the given number, reading the snapshot first and
     * otherwise the ORM limited to one row; returns 0 when none exists.
     */
    public Long getManuFactureGroup(String number, Long versionId) {
        QFilter filter = new QFilter("number", "=", number);
        QFilter[] filters = new QFilter[]{filter};
        String etStr = "mpdm_manustrategy_group";
        String selectFields = "id";

        @SuppressWarnings("rawtypes")
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, null, etStr, selectFields, filters, null);
        try {
            if (ds == null) {
                ds = orm.queryDataSet(algoKey, etStr, selectFields, filters, null, 1);
            }
            return loopManuFactureGroup(ds);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Long loopManuFactureGroup(DataSet ds) {
        if (ds.hasNext()) {
            Row row = ds.next();
            return row.getLong(0);
        }
        return 0L;
    }

    /**
     * Maps master material id to material attribute from the manufacturing info entity; if several
     * rows share a master id, the last one read wins.
     */
    public Map<Long, String> getMaterialInfos(Set<Long> mids, Long versionId) {
        QFilter filter = new QFilter("masterid", "in", mids);
        QFilter[] filters = new QFilter[]{filter};
        String etStr = "bd_materialmftinfo";
        String selectFields = "id,masterid,materialattr";
        Map<Long, String> map = new HashMap<>();

        DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, null, etStr, selectFields, filters, null);
        try {
            if (ds == null) {
                ds = orm.queryDataSet(algoKey, etStr, selectFields, filters);
            }
            loopMinfoDs(ds, map);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return map;
    }

    @SuppressWarnings("unchecked")
    private void loopMinfoDs(DataSet ds, Map<Long, String> map) {
        while (ds.hasNext()) {
            Row row = ds.next();
            Long masterid = row.getLong("masterid");
            map.put(masterid, row.getString("materialattr"));
        }
    }


    /**
     * Collects the materialId column of the given entity, so fields must alias some column to
     * materialId. It uses the same snapshot-then-ORM read as the other queries.
     */
    public HashSet<Long> getMaterialIds(String entryName, String fields, QFilter[] filters, Long versionId) {
        HashSet<Long> ids = new HashSet<Long>();

        @SuppressWarnings("rawtypes")
        DataSet ds = new MMCSnapDataVisitor().localFastDataVisitMegreDatas(versionId, null, entryName, fields, filters, null);
        try {
            if (ds == null) {
                ds = orm.queryDataSet(algoKey, entryName, fields, filters);
            }
            loopMaterialPlanInfo(ds, ids);
        } finally {
            if (ds != null) {
                ds.close();
            }
        }

        return ids;
    }

    private void loopMaterialPlanInfo(DataSet ds, HashSet<Long> ids) {
        for (Row row : ds) {
            long materialId = row.getLong("materialId");
            ids.add(materialId);
        }
    }
}
