/*
 * Starts a kitting analysis run (the service's 齐套分析) and returns the id of the calculation log
 * created for it. Every public entry point wraps bill types and their id arrays in a map and calls
 * the six-argument beginStar. That method lets an extension plugin adjust the ids, loads and
 * checks the plan scheme, and saves a log. getRunData then sets up the plan model and chooses
 * demand or supply data sources for each bill type. addFilterData queries each source and fills a
 * map from source id to row tuples, plus a set of material ids. Both, with the optional business
 * plan id, go to MRPRunner4SPlanAndBizPlan, and callers poll the returned log id through
 * queryLogStatus.
 */
package kd.mmc.mrp.controlnode.mservice.mrp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.mmc.mrp.business.custom.ext.ICPSServiceExt;
import kd.mmc.mrp.business.helper.GlobalPlanHelper;
import kd.mmc.mrp.controlnode.framework.runner.MRPRunner4SPlanAndBizPlan;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.cache.MRPRedisStore;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.CacheDatas;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.mservice.api.cps.IRunCPSService;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.ExtPluginUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

/**
 * 齐套分析
 */
public class RunCPSServiceImpl implements IRunCPSService {

  /**
   * Used only for warnings: logged update parameters and runs with no matching data.
   */
  private static final Log logger = LogFactory.getLog(RunCPSServiceImpl.class);

  /**
   * @param planId 齐套计划方案id
   * @param entity 实体类型
   * @param ids 实体id集合
   * @return 运算日志id
   */
  @Override
  public Long startCPS(Long planId, String entity, List<Long[]> ids) {
    // One bill type goes into a single-entry map. This path runs with isUpdate false and null
    // update params. isContinue is true, so an empty selection still reaches the runner instead of
    // throwing NO_SELECT_DATA.
    Map<String, List<Long[]>> entityIds = new HashMap<>(1);
    entityIds.put(entity, ids);
    DynamicObject log = beginStar(planId, entityIds, false, null, true);
    return log.getLong("id");
  }

  /**
   * @param planId 齐套计划方案id
   * @param entity 实体类型
   * @param ids 实体id集合
   * @param bizPlanId 业务计划id
   * @return 运算日志id
   */
  @Override
  public Long startCPS(Long planId, String entity, List<Long[]> ids, Long bizPlanId) {
    // Same wrapping as the plain startCPS, but the three-argument overload also forwards bizPlanId
    // to the runner. isUpdate is fixed to false and isContinue to true.
    Map<String, List<Long[]>> entityIds = new HashMap<>(1);
    entityIds.put(entity, ids);
    DynamicObject log = beginStar(planId, entityIds, bizPlanId);
    return log.getLong("id");
  }

  /**
   * Runs with isUpdate true, so PlanModel.init receives updateParams. With isContinue false, a run
   * whose sources return no rows is stopped and ends in NO_SELECT_DATA.
   */
  @Override
  public Long startCPSUpdate(
      Long planId,
      String entity,
      List<Long[]> ids,
      Map<String, Object> updateParams,
      boolean isContinue) {
    Map<String, List<Long[]>> entityIds = new HashMap<>(1);
    entityIds.put(entity, ids);
    DynamicObject log = beginStar(planId, entityIds, true, updateParams, isContinue);
    return log.getLong("id");
  }

  /**
   * Takes several bill types in one call. getRunData handles each key in turn, and all of them
   * feed the same source map and material set, so one runner covers them all.
   */
  @Override
  public Long startCPSMutitype(
      Long planId,
      Map<String, List<Long[]>> entityIds,
      Map<String, Object> updateParams,
      boolean isContinue) {
    DynamicObject log = beginStar(planId, entityIds, true, updateParams, isContinue);
    return log.getLong("id");
  }

  /**
   * A missing log gives success false with an errormsg entry rather than an exception, so callers
   * must check the success key before reading the other fields.
   */
  @Override
  public Map<String, Object> queryLogStatus(Long logId) {
    // 定义过滤条件
    QFilter qFilter = new QFilter("id", "=", logId);
    // 执行查询
    DynamicObject calcLog =
        QueryServiceHelper.queryOne(
            "mrp_caculate_log", "number,startdate,calculatestatus,createtime,calculatepro", qFilter.toArray());
    Map<String, Object> result = new HashMap<>(5);

    if (calcLog == null) {
      result.put("success", false);
      result.put("errormsg",
          ResManager.loadKDString("运算日志为空。", "RunCPSServiceImpl_6", "mmc-mrp-mservice-controlnode"));
    } else {
      result.put("success", true);
      result.put("number", calcLog.getString("number")); // 运算日志编码
      result.put("startdate", calcLog.getDate("startdate")); // 开始时间
      result.put("calculatestatus", calcLog.getString("calculatestatus")); // 运算状态
      result.put("createtime", calcLog.getDate("createtime")); // 创建时间
      result.put("calculatepro", calcLog.getBigDecimal("calculatepro")); // 计算进度
    }
    return result;
  }

  private DynamicObject beginStar(
      Long planId, Map<String, List<Long[]>> entityIds, Long bizPlanId) {
    // Fixes isUpdate false, no update params and isContinue true, forwarding only the business
    // plan id.
    return beginStar(planId, entityIds, false, null, true, bizPlanId);
  }

  /*
   * isUpdate 为true时按updateParams初始化计划模型
   */
  private DynamicObject beginStar(
      Long planId,
      Map<String, List<Long[]>> entityIds,
      boolean isUpdate,
      Map<String, Object> updateParams,
      boolean isContinue) {
    // Passes a null business plan id to the runner.
    return beginStar(planId, entityIds, isUpdate, updateParams, isContinue, null);
  }

  private DynamicObject beginStar(
      Long planId,
      Map<String, List<Long[]>> entityIds,
      boolean isUpdate,
      Map<String, Object> updateParams,
      boolean isContinue,
      Long bizPlanId) {
    // 齐套服务扩展插件，处理单据数据
    ICPSServiceExt cpsServiceExt =
        ExtPluginUtil.getProxyPlugin(null, ICPSServiceExt.class, "MRP_CPS_SERVICE_EXT", null);
    // The plugin is optional. When present it gets the same entityIds map before any query, so
    // whatever it changes in the map is what getRunData processes.
    if (cpsServiceExt != null) {
      cpsServiceExt.processBillData(entityIds);
    }
    // 定义过滤条件
    QFilter qFilter = new QFilter("id", "=", planId);
    // 执行查询
    DynamicObject plangram = QueryServiceHelper.queryOne("mrp_cps_planpro", "id", new QFilter[] {qFilter});
    // The first query only proves a scheme with this id exists. loadSingle below loads the full
    // object with its entry collections, which getRunData and createLog read.
    if (plangram == null) {
      throw new KDException(
          new ErrorCode(
              "PLAN_NUMBER_NOT_EXIST",
              String.format(
                  ResManager.loadKDString("ID为:[%s]的齐套计划方案定义不存在。", "RunCPSServiceImpl_0", "mmc-mrp-mservice-controlnode"),
                  planId)));
    }
    plangram = BusinessDataServiceHelper.loadSingle(plangram.get("id"), "mrp_cps_planpro");
    // The supply-to-demand field may be empty only when the run covers exactly one bill type and
    // that type is one of the two demand bills. For example, {"pfcs_schedulplan_s": ids} passes
    // without it, while {"pom_mftorder": ids} or a two-key map throws. A null map also throws when
    // the field is empty.
    if (plangram.getDynamicObject("wipbillfields") == null
        && (entityIds == null
            || entityIds.size() != 1
            || !(entityIds.containsKey("pfcs_schedulplan_s")
                || entityIds.containsKey("mps_orderpoolmodel")))) {
      throw new KDException(
          new ErrorCode(
              "WIP_FIELDS_NOT_NULL",
              String.format(
                  ResManager.loadKDString(
                      "齐套计划方案[%s]中供应转需求字段不能为空", "RunCPSServiceImpl_2", "mmc-mrp-mservice-controlnode"),
                  plangram.getString("number"))));
    }

    // Both collections are filled by addFilterData across all bill types. mIds holds material ids
    // as strings, and map groups row tuples by data source id.
    Set<String> mIds = new HashSet<>(16);
    Map<Long, List<Object[]>> map = new HashMap<>(8);
    // The log is saved before any data is built, so the stop operation below always has a record
    // to act on. createLog also rejects a scheme that already has a running calculation.
    DynamicObject log = createLog(plangram);
    IMRPEnvProvider env = new KDCloudCPSEnv(log);
    if (updateParams != null) {
      logger.warn("need update info :" + updateParams);
    }
    try {
      // 齐套分析构造数据
      getRunData(env, plangram, entityIds, mIds, map, isUpdate, updateParams);
    } catch (Exception exception) {
      // Any failure while building data runs the "stop" operation on the log, so it does not stay
      // in the running status "D". The original exception is then rethrown unchanged.
      Object[] objs = {log.getLong("id")};
      OperationServiceHelper.executeOperate("stop", "mrp_caculate_log", objs, OperateOption.create());
      throw exception;
    }
    // The run aborts only when isContinue is false and both collections are empty. With isContinue
    // true the runner is started even with nothing selected.
    if (!isContinue && mIds.isEmpty() && map.isEmpty()) {
      Object[] objs = {log.getLong("id")};
      OperationServiceHelper.executeOperate("stop", "mrp_caculate_log", objs, OperateOption.create());
      logger.warn("no select data");
      throw new KDException(
          new ErrorCode(
              "NO_SELECT_DATA",
              ResManager.loadKDString(
                  "选择执行的数据都不符合方案的过滤条件，终止执行。", "RunCPSServiceImpl_8", "mmc-mrp-mservice-controlnode")));
    }
    // The log returned here is the record saved by createLog; callers receive its id.
    new MRPRunner4SPlanAndBizPlan(map, mIds, bizPlanId).run(env);
    return log;
  }

  private void getRunData(
      IMRPEnvProvider env,
      DynamicObject plangram,
      Map<String, List<Long[]>> entityIds,
      Set<String> mIds,
      Map<Long, List<Object[]>> map,
      boolean isUpdate,
      Map<String, Object> updateParams) {

    // The cache is initialised before the plan model. The model is built either from updateParams
    // (update path) or from the scheme defaults.
    CacheDatas cache = env.getService(CacheDatas.class);
    cache.init();
    PlanModel planModel = env.getService(PlanModel.class);
    if (isUpdate) {
      planModel.init(updateParams);
    } else {
      planModel.init();
    }
    // Requires removed below are taken out of the set this call returns from the plan model.
    HashSet<String> enabledRequires = planModel.getEnabledRequires();

    // Keyed by bill type, then by "billId-entryId", with the caller-supplied priority as value. It
    // is written to the Redis store only if at least one priority matched a queried row.
    Map<String, Map<String, Integer>> newPriority = new HashMap<>();
    Set<Map.Entry<String, List<Long[]>>> entries = entityIds.entrySet();
    // Collected over all bill types and applied only after the loop.
    Set<String> needAddId = new HashSet<>(16);
    Set<String> needRemoveId = new HashSet<>(16);
    for (Map.Entry<String, List<Long[]>> entityEntry : entries) {
      // 单据类型
      String entity = entityEntry.getKey();
      // 数据源
      List<DynamicObject> sources = new ArrayList<>();
      // 计划方案的需求信息
      DynamicObjectCollection col = plangram.getDynamicObjectCollection("entryentity");
      // 直接取需求数据源的单据类型
      List<String> demandBills = Arrays.asList("pfcs_schedulplan_s", "mps_orderpoolmodel");
      // Demand bills use every participating demand entry whose demand source id equals the bill
      // type, so several sources may each be queried for the same ids.
      if (demandBills.contains(entity)) {
        // 取计划方案中对应的需求数据源
        for (DynamicObject entry : col) {
          if (!entry.getBoolean("entryismrpoperat") || !entity.equals(entry.getString("entrydemandsrc.id"))) {
            continue;
          }
          sources.add(entry.getDynamicObject("resourceregister"));
        }
      } else {
        // 取计划方案中对应的供应数据源
        sources.add(getSource(plangram, entity, needAddId, needRemoveId, env));
      }
      List<Long[]> ids = entityEntry.getValue();
      // 供应单据对应的需求数据源从启用需求中移除，并记录到自定义参数
      for (DynamicObject entry : col) {
        // 未参与运算的需求分录跳过
        if (!entry.getBoolean("entryismrpoperat")) {
          continue;
        }
        if ("pom_mftorder".equals(entity) && "pom_mftstock".equals(entry.getString("entrydemandsrc.id"))) {
          enabledRequires.remove(entry.getString("resourceregister.id"));
          env.putCustomParams(
              "cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
              entry.getString("resourceregister.id"));
          break;
        }
        if ("om_mftorder".equals(entity) && "om_mftstock".equals(entry.getString("entrydemandsrc.id"))) {
          enabledRequires.remove(entry.getString("resourceregister.id"));
          env.putCustomParams(
              "cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
              entry.getString("resourceregister.id"));
          break;
        }
        if ("mrp_planorder".equals(entity) && "mrp_planorder".equals(entry.getString("entrydemandsrc.id"))) {
          enabledRequires.remove(entry.getString("resourceregister.id"));
          env.putCustomParams(
              "cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
              entry.getString("resourceregister.id"));
          break;
        }
        if ("prop_mftorder".equals(entity) && "prop_mftstock".equals(entry.getString("entrydemandsrc.id"))) {
          enabledRequires.remove(entry.getString("resourceregister.id"));
          env.putCustomParams(
              "cps_resourceregister_" + entry.getString("entrydemandsrc.id"),
              entry.getString("resourceregister.id"));
          break;
        }
      }
      // Stays true when no source was found or all of them were null. A demand bill with no
      // participating matching entry ends here with the error below.
      boolean isnull = true;
      for (DynamicObject source : sources) {
        if (source != null) {
          isnull = false;
          // 查询数据
          addFilterData(ids, entity, source, map, mIds, newPriority);
        }
      }
      // 没有找到对应的方案数据，抛出提示
      if (isnull) {
        throw new KDException(
            new ErrorCode(
                "SUPPLY_BILL_NOT_EXISTS",
                String.format(
                    ResManager.loadKDString(
                        "齐套计划方案“%1$s”中不存在实体类型为“%2$s”的需求数据源。",
                        "RunCPSServiceImpl_7",
                        "mmc-mrp-mservice-controlnode"),
                    plangram.getString("number"),
                    entity)));
      }
    }
    // Removal runs before addition, so a source requested by any bill type stays enabled. For
    // example, with pom_mftorder and om_mftorder in one call, each removes the other's source, but
    // the following addAll re-enables both.
    planModel.getEnabledSupplys().removeAll(needRemoveId);
    planModel.getEnabledSupplys().addAll(needAddId);
    // Priorities are saved under "updatepripority" in the store of this run's context id.
    if (!newPriority.isEmpty()) {
      MRPRedisStore dStore = MRPCacheManager.getDStore(env.getMRPContextId());
      dStore.mapMSet("updatepripority", newPriority);
    }
  }

  private void addFilterData(
      List<Long[]> ids,
      String entity,
      DynamicObject source,
      Map<Long, List<Object[]>> map,
      Set<String> mIds,
      Map<String, Map<String, Integer>> newPriority) {

    // When ids is null or empty, qf stays null and billEntryKey keeps "treeentryentity", so no id
    // restriction is added to the query.
    QFilter qf = null;
    // 单据分录标识
    String billEntryKey = "treeentryentity";

    // 预存所有优先级
    Map<String, Integer> allPriority = new HashMap<>();

    // 单据id、分录id，集合去重
    if (ids != null && !ids.isEmpty()) {
      Set<Object> billSet = new HashSet<>(ids.size());
      Set<Object> entrySet = new HashSet<>(ids.size());
      for (Long[] arr : ids) {
        // 单据id
        billSet.add(arr[0]);
        // 分录id
        if (arr[1] != null) {
          entrySet.add(arr[1]);
          if (arr.length == 3 && arr[2] != null) {
            // 存在优先级
            allPriority.put(arr[0] + "-" + arr[1], arr[2].intValue());
          }
        }
      }
      // Planned orders and the two demand bills are filtered by bill id. Planned orders also use
      // entry key "entryentity", and demand bills use an empty one. All other bills are filtered
      // by entry id whenever any entry id was given. For example, [[1,null],[2,20]] gives
      // treeentryentity.id in {20}, so bill 1 is not selected.
      if ("mrp_planorder".equals(entity)) {
        // 计划订单按单据id过滤
        qf = new QFilter("id", "in", billSet);
        billEntryKey = "entryentity";
      } else if ("pfcs_schedulplan_s".equals(entity) || "mps_orderpoolmodel".equals(entity)) {
        // 按单据id过滤，无分录标识
        billEntryKey = "";
        qf = new QFilter("id", "in", billSet);
      } else {
        billEntryKey = "treeentryentity";
        if (entrySet.isEmpty()) {
          // 无分录id时按单据id过滤
          qf = new QFilter("id", "in", billSet);
        } else {
          qf = new QFilter("treeentryentity.id", "in", entrySet);
        }
      }
    }

    // 按数据源模型和过滤条件查询数据
    FetchDataQueryModule queryMD = DataSourceUtil.getQueryModuleByModelFilter(source.getLong("id"), qf);
    // The query module is built from the source model with qf. The raw data set is queried with
    // the class simple name as its key, then passed back through getDataSetByModel together with
    // the module.
    DataSet dataSet =
        DataSourceUtil.getDataSetByModel(
            queryMD,
            QueryServiceHelper.queryDataSet(
                this.getClass().getSimpleName(),
                queryMD.getMt(),
                queryMD.getOql(),
                queryMD.getqFilters(),
                null));
    RowMeta rowMeta = dataSet.getRowMeta();
    // A value is read only when its column exists in the row meta; otherwise 0 is used. The
    // require org takes productionorgunit first and falls back to supplyorgunit.
    try (dataSet) {
      for (Row row : dataSet) {
        // 物料id
        Long entrymaterial = hasProperty(rowMeta, "entryentity.material")
            ? MRPUtil.convert(row.get("entryentity.material"), 0L)
            : Long.valueOf(0L);
        // 需求组织
        Long requireorg = hasProperty(rowMeta, "entryentity.productionorgunit")
            ? MRPUtil.convert(row.getLong("entryentity.productionorgunit"), 0L)
            : hasProperty(rowMeta, "entryentity.supplyorgunit")
                ? MRPUtil.convert(row.getLong("entryentity.supplyorgunit"), 0L)
                : Long.valueOf(0L);
        // 配置编码
        Long configuredcode = hasProperty(rowMeta, "entryentity.configuredcode")
            ? MRPUtil.convert(row.getLong("entryentity.configuredcode"), 0L)
            : Long.valueOf(0L);
        // 需求单主表id
        Long id = hasProperty(rowMeta, "entryentity.billid")
            ? MRPUtil.convert(row.getLong("entryentity.billid"), 0L)
            : Long.valueOf(0L);
        // 需求单分录id
        Long entryid = hasProperty(rowMeta, "entryentity.billentryid")
            ? MRPUtil.convert(row.getLong("entryentity.billentryid"), 0L)
            : Long.valueOf(0L);

        // Tuples are grouped by data source id in a fixed positional layout: bill id, entry id,
        // entry key, 0L, configured code, require org.
        List<Object[]> list = map.computeIfAbsent(source.getLong("id"), k -> new ArrayList<Object[]>(16));
        list.add(new Object[] {id, entryid, billEntryKey, 0L, configuredcode, requireorg});
        // 记录物料id
        mIds.add(Long.toString(entrymaterial));

        // The priority key is rebuilt from the bill and entry ids the source row returns. A priority
        // is carried over only when those equal the ids the caller passed.
        if ((allPriority.containsKey(id + "-" + entryid)) && allPriority.get(id + "-" + entryid) != null) {
          // 记录该分录的优先级
          Map<String, Integer> priorityMap =
              newPriority.computeIfAbsent(entity, t -> new HashMap<String, Integer>());
          priorityMap.put(id + "-" + entryid, allPriority.get(id + "-" + entryid));
        }
      }
    }
  }

  private boolean hasProperty(RowMeta rowMeta, String field) {

    // Any index of zero or more means the data set has that column.
    return rowMeta.getFieldIndex(field, false) >= 0;
  }

  private DynamicObject createLog(DynamicObject plangram) {

    // The organisation is found by the number of the scheme's create org. Its primary key selects
    // the code rule used to number the log.
    DynamicObject caculateLog = ORM.create().newDynamicObject("mrp_caculate_log");
    DynamicObject org =
        BusinessDataServiceHelper.loadSingle(
            "bos_org", new QFilter[] {new QFilter("number", "=", plangram.get("createorg.number"))});
    String plantype = PlanModel.getPlanType(plangram);

    // The id is generated before saving and set explicitly on the new object.
    Long id = ORM.create().genLongId("mrp_caculate_log");
    // 编码赋值规则
    String number = CodeRuleServiceHelper.getNumber("mrp_caculate_log", caculateLog, org.getPkValue().toString());
    if (StringUtils.isBlank(number)) {
      throw new KDException(
          new ErrorCode(
              "CAL_LOG_NUMBER_NOT_EXIST",
              ResManager.loadKDString("运算日志编码规则不存在。", "RunCPSServiceImpl_1", "mmc-mrp-mservice-controlnode")));
    }
    // id
    caculateLog.set("id", id);
    // 运算日志编码
    caculateLog.set("number", number);
    // 组织
    caculateLog.set("createorg", org);
    // 使用组织
    caculateLog.set("useorg", org);
    // 运算方式
    caculateLog.set("runtype", "B");
    // 计划类型
    caculateLog.set("plantype", plantype);
    // 清理数据状态
    caculateLog.set("clearstatus", 'A');
    // 数据状态
    caculateLog.set("status", 'C');
    // 使用状态
    caculateLog.set("enable", '1');
    // 运算方案ID
    caculateLog.set("plangram", plangram.getLong("id"));
    // 运算方案编码
    caculateLog.set("programnumber", plangram.getString("number"));
    // 运算方案名称
    caculateLog.set("programname", plangram.getString("name"));
    // 运算日期
    caculateLog.set("plandate", new Date());
    // 是否采用通用计划方案
    caculateLog.set("iscommon", plangram.get("iscommon"));
    // 自定义方案
    caculateLog.set("iscustomize", plangram.get("iscustomize"));
    // 精细化选择
    caculateLog.set("isselection", plangram.get("isselection"));
    // 启用短保质期设置
    caculateLog.set("isnotsetup", plangram.get("isnotsetup"));
    // 运算人员为当前执行用户
    caculateLog.set("creator", RequestContext.get().getCurrUserId());
    // 运算接口名称，用于区分运算来源
    caculateLog.set("operatmode",
        ResManager.loadKDString("齐套分析", "RunCPSServiceImpl_4", "mmc-mrp-mservice-controlnode"));
    caculateLog.set("operatmodekey", "mrp_cps_runner");
    // 运算状态 D-运算中
    caculateLog.set("calculatestatus", "D");
    // 开始时间
    caculateLog.set("startdate", new Date());
    // 后台控制方案
    caculateLog.set("ctrlstrategy", "7");
    // 降阶运算
    caculateLog.set("isllc", false);
    // 参加Bom检查
    caculateLog.set("isbomcheck", false);
    // 是否保留历史已过期供应
    caculateLog.set("isallowdateinpast", false);
    // 计划方案实体
    caculateLog.set("plangramentity", "mrp_cps_planpro");

    // The new log's tag collection is cleared, then filled with the scheme's tags, copied by base
    // data id.
    DynamicObjectCollection plantags = plangram.getDynamicObjectCollection("plantags");
    DynamicObjectCollection calctags = caculateLog.getDynamicObjectCollection("plantags");
    calctags.clear();
    for (DynamicObject tag : plantags) {
      DynamicObject cal = calctags.addNew();
      cal.set("fbasedataid", tag.get("fbasedataid"));
    }
    // 是否已有未结束的运算日志
    if (GlobalPlanHelper.isExistMRPRunning(plangram.getLong("id"))) {
      throw new KDException(
          new ErrorCode(
              "PLAN_NUMBER_IS_RUNING",
              String.format(
                  ResManager.loadKDString(
                      "计划方案“%s”存在正在运行的计划，请等待运算结束或终止运算后再进行计算。",
                      "RunCPSServiceImpl_5",
                      "mmc-mrp-mservice-controlnode"),
                  plangram.getString("number"))));
    }
    // The log is saved, then its base data cache is cleared.
    ORM.create().save(caculateLog);
    BaseDataServiceHelper.clearCache(caculateLog);
    return caculateLog;
  }

  /*
   * 获取供应单据对应的供应数据源
   * @needAddId 需要启用的供应数据源id
   * @needRemoveId 需要移除的供应数据源id
   * @env 记录供应数据源使用标记的运算环境
   */
  private DynamicObject getSource(
      DynamicObject plangram,
      String entity,
      Set<String> needAddId,
      Set<String> needRemoveId,
      IMRPEnvProvider env) {
    // 匹配到的供应数据源
    DynamicObject source = null;
    // 计划方案的供应数据源分录
    DynamicObjectCollection col = plangram.getDynamicObjectCollection("scentryentity");
    // Only these four supply bill types are considered. Scheme entries for other supply types are
    // neither added nor removed.
    List<String> supplyBills = Arrays.asList("pom_mftorder", "om_mftorder", "mrp_planorder", "prop_mftorder");

    // The entry matching the bill type becomes the source and its id is enabled; if several match,
    // the last wins. Every other listed supply entry is queued for removal. For example, for
    // om_mftorder with pom, om and prop entries, om is enabled and pom and prop are removed.
    for (DynamicObject entry : col) {
      if (supplyBills.contains(entry.getString("entrysupplyres.id"))) {
        if (entity.equals(entry.getString("entrysupplyres.id"))) {
          source = entry.getDynamicObject("resourceregisters");
          needAddId.add(entry.getString("resourceregisters.id"));
          // 未参与运算的供应数据源标记为需使用
          if (!entry.getBoolean("entryisscmrpoperat")) {
            // A matching entry that is not marked for calculation is still used, and the custom
            // param "is_use_" plus the bill type is set to "1".
            env.putCustomParams("is_use_" + entry.getString("entrysupplyres.id"), "1");
          }
        } else {
          needRemoveId.add(entry.getString("resourceregisters.id"));
        }
      }
    }
    // No matching supply entry in the scheme means this bill type cannot be analysed, so the whole
    // run fails.
    if (source == null) {
      throw new KDException(
          new ErrorCode(
              "SUPPLY_BILL_NOT_EXISTS",
              String.format(
                  ResManager.loadKDString(
                      "齐套计划方案“%1$s”中不存在实体类型为“%2$s”的供应数据源。",
                      "RunCPSServiceImpl_3",
                      "mmc-mrp-mservice-controlnode"),
                  plangram.getString("number"),
                  entity)));
    }
    return source;
  }
}
