/*
 * Builds the ordered MRP calculation steps from a business plan's flow diagram and runs them on a
 * thread pool. prepareCalcSteps calls initSteps only once. initSteps gets the plan through the
 * overridable getBusinessConfig. initStepByConfig then parses the diagram XML into vertices and
 * edges, matches each vertex id to an algorithm registration through the JSON cell data, and
 * creates each algorithm by reflection. Steps go into a parallel executor when any node has more
 * than one outgoing edge; otherwise they are ordered by a depth-first walk. A successful list
 * starts with MRPMRunStart and ends with MRPMRunEnd, while any failure reduces it to a single
 * error-stop end step.
 */
package kd.mmc.mrp.controlnode.framework.runner;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.mmc.mrp.controlnode.framework.mq.consumer.MRPControllerNodeConsumer;
import kd.mmc.mrp.controlnode.framework.runner.worker.MRPRunner;
import kd.mmc.mrp.controlnode.framework.step.MRPMParallelExecuteStep;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunEnd;
import kd.mmc.mrp.controlnode.framework.step.MRPMRunStart;
import kd.mmc.mrp.exception.MRPBizException;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.runner.AbstractMRPRunner;
import kd.mmc.mrp.framework.step.IMRPStep;
import kd.mmc.mrp.model.enums.status.MRPExecuteStatus;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MRPRunner4Config extends AbstractMRPRunner {

    /**
     * Null until prepareCalcSteps first runs; after that the same list is returned to every
     * caller.
     */
    protected List<IMRPStep> steps;
    protected Long hisRunlog = null; // 历史计划运行日志ID
    public MRPRunner4Config() {
    }
    public MRPRunner4Config(Long hisRunlog) {
        this.hisRunlog=hisRunlog;
    }
    
    /**
     * Synchronized so concurrent callers build the list only once; later changes to the business
     * plan do not affect this runner.
     */
    protected synchronized List<IMRPStep> prepareCalcSteps() {
        if (steps == null) {
            steps = new ArrayList<IMRPStep>();
            initSteps(ctx);
        }
        return steps;
    }

    protected void initSteps(IMRPEnvProvider ctx) {
        String runMode = ctx.getRunMode();
        String planOrgId = ctx.getRunLogPlanOrgId();

        // Subclasses override this to force a specific plan id; a null result means no plan
        // matched.
        DynamicObject bizPlan = getBusinessConfig(runMode, planOrgId);
        List<IMRPStep> stepList = new ArrayList<>();

        // 第一个step: 运行开始
        stepList.add(new MRPMRunStart(ctx));

        // 是否查出计算方案配置数据
        if (bizPlan == null) {
            String planOrgName = ctx.getRunLogPlanOrgName();

            String runModeName = ctx.getRunModeName();
            ErrorCode errorCode = new ErrorCode(MRPRunner4Config.class.getSimpleName(),
                    String.format(ResManager.loadKDString("计划组织“%1$s”->计算方案配置->“%2$s”业务方案配置未找到。", "MRPRunner4Config_0", "mmc-mrp-mservice-controlnode", new Object[0]), planOrgName,
                            runModeName));
            // The start step is removed as well, so the list holds only the error end step.
            stepList.clear();
            stepList.add(new MRPMRunEnd(ctx, new MRPBizException(errorCode), MRPExecuteStatus.ERROR_STOP));
        } else {
            initStepByConfig(bizPlan, stepList);
        }
        // Replaces the cached field with the list built here, discarding the empty list created in
        // prepareCalcSteps.
        steps = stepList;
    }

    /** 根据业务策略给的配置初始化计算单元 */
    protected void initStepByConfig(DynamicObject bizPlan, List<IMRPStep> stepList) {
        try {
            String xmlStr = bizPlan.getString("xml_tag");
            String cellsdata = bizPlan.getString("cellsdata_tag");
            //存放算法控制节点的配置信息
            Map<String, Map<String, String>> cellsDataMap = (Map) JSON.parse(cellsdata);     // id关联控制节点，key为控制节点ID,value放置的是配置的值(算法实体等)

            Document document = DocumentHelper.parseText(xmlStr);
            Element root = document.getRootElement();
            // Only direct children of the root are read, so every vertex and edge cell must sit
            // directly under the root element.
            List<Element> mxCellElements = root.elements();

            // Runs before any algorithm step is constructed below.
            ctx.preLoadSysConfiguration();

            // 存放流程连线中所包含的信息，   如连线中的上游节点和下游节点,连线中的控制节点和连线的关系
            Map<String, Set<String>> targetRelations = new HashMap<String, Set<String>>();
            Map<String, Set<String>> sourceRelations = new HashMap<String, Set<String>>();
            // Maps each vertex id to its step instance, which is null when the vertex has no cell
            // data or no usable constructor; this local shadows the field.
            Map<String, IMRPStep> steps = new HashMap<>();
            Boolean isParallel = false;

            for (Element cell : mxCellElements) {
                String vertex = cell.attributeValue("vertex");
                if ("1".equals(vertex)) {
                    String id = cell.attributeValue("id");
                    IMRPStep step = getIMRPStep(cellsDataMap, id, ctx);
                    steps.put(id, step);
                } else {
                    String edge = cell.attributeValue("edge");
                    if ("1".equalsIgnoreCase(edge)) {
                        String sourceId = cell.attributeValue("source");
                        String targetId = cell.attributeValue("target");
                        // Edges are recorded in both directions: source to its targets, and target
                        // to its sources.
                        Set<String> targets = targetRelations.getOrDefault(sourceId, new HashSet<>());
                        targets.add(targetId);
                        targetRelations.put(sourceId, targets);
                        Set<String> sources = sourceRelations.getOrDefault(targetId, new HashSet<>());
                        sources.add(sourceId);
                        sourceRelations.put(targetId, sources);
                        // Once set, isParallel stays true. Only fan-out triggers it: with edges
                        // A->B and A->C, A has two targets. Fan-in such as B->D and C->D leaves it
                        // false.
                        if (!isParallel) {
                            isParallel = targets.size() > 1;
                        }
                    }
                }
            }
            // In the serial case the instances created above are discarded, and setSteps creates
            // fresh ones in walk order.
            if (isParallel) {
                stepList.add(new MRPMParallelExecuteStep(ctx, targetRelations, sourceRelations, steps));
            } else {
                setSteps(stepList, mxCellElements, cellsDataMap, ctx);
            }
            stepList.add(new MRPMRunEnd(ctx, null, MRPExecuteStatus.FINISHED));
        } catch (Exception e) {
            // A missing algomodel value, an unknown registration id or a class that cannot be
            // loaded all end up here.
            stepList.clear();
            stepList.add(new MRPMRunEnd(ctx, e, MRPExecuteStatus.ERROR_STOP));
        }
    }

    /**
     * Finds the start nodes, which are vertices with no incoming edge, builds a source-to-targets
     * map, then adds steps depth-first from each start node.
     */
    private void setSteps(List<IMRPStep> stepList, List<Element> mxCellElements, Map<String, Map<String, String>> cellsDataMap, IMRPEnvProvider ctx) throws ClassNotFoundException, NoSuchMethodException, InstantiationException, IllegalAccessException, InvocationTargetException {
        Map<String, Set<String>> setMap  =  new HashMap<>();  // 存放所有边，key为边的source(起点)，value为边的所有target(终点)
        Set<String> root = new HashSet<>();
        setMap.put("-1",root);

        for (Element cell : mxCellElements) {
			String vertex = cell.attributeValue("vertex");
			String id = cell.attributeValue("id");
			if("1".equals(vertex)) {
				// 集合初始化为算法控制节点的id
				root.add(id);
			}
		}

        // Each edge removes its target from the start set, so only vertices that no edge points to
        // remain.
        for (Element cell : mxCellElements) {
            String edge = cell.attributeValue("edge");
            String sourceId = cell.attributeValue("source");
            String targetId = cell.attributeValue("target");
			if("1".equalsIgnoreCase(edge)){
				Set<String> target = setMap.getOrDefault(sourceId,new HashSet<>());
				target.add(targetId);
				setMap.put(sourceId,target);
				// 有进入的边则说明targetId不是首节点
				root.remove(targetId);

			}
        }

        // The walked nodes; "-1", the virtual source of the start nodes, counts as walked.
        Set<String> walked = new HashSet<>();
        walked.add("-1");
        dfsSetStep(stepList, root, setMap, cellsDataMap, ctx, walked); // 深度优先搜索，遍历边,设置节点的下个节点
    }
    /**
     * Pre-order walk: a node's step is added before its successors. For A->B->C the result is A,
     * B, C. Sibling order follows HashSet iteration order, not the diagram. A node that several
     * edges lead into (A->C, B->C) is added once, when the walk comes from the last of its sources.
     */
    private void dfsSetStep(List<IMRPStep> stepList, Set<String> root, Map<String, Set<String>> setMap, Map<String, Map<String, String>> cellsDataMap, IMRPEnvProvider ctx, Set<String> walked) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
        // Null when the previous node has no outgoing edges, because setMap holds no entry for it.
        if (root == null){
            return ;
        }
        for (String sourceId : root) {
            if (setMap.entrySet().stream()
                    .anyMatch(e -> e.getValue().contains(sourceId) && !walked.contains(e.getKey()))) {
                continue;
            }
            walked.add(sourceId);
            IMRPStep step = getIMRPStep(cellsDataMap, sourceId, ctx);
            // A node without a step is skipped, but its successors are still visited.
            if (step != null) {
                stepList.add(step);
            }

            Set<String> next = setMap.get(sourceId);
            dfsSetStep(stepList,next,setMap,cellsDataMap,ctx,walked);
        }

    }

    /**
     * 通过节点ID获取节点实例
     * @param cellsDataMap 节点数据
     * @param sourceId 节点ID
     * @param ctx 上下文信息
     * @return 节点实例
     */
    private IMRPStep getIMRPStep(Map<String, Map<String, String>> cellsDataMap, String sourceId, IMRPEnvProvider ctx) throws ClassNotFoundException, IllegalAccessException, InvocationTargetException, InstantiationException, NoSuchMethodException {
        Map<String, String> data = cellsDataMap.get(sourceId);
        if (data == null) {
            return null;
        }
        // Long.valueOf throws NumberFormatException when algomodel is missing; initStepByConfig
        // catches it.
        Long algoModuleId = Long.valueOf(data.get("algomodel"));
        String selectName = data.get("selectname");
        DynamicObject algoModule = QueryServiceHelper.queryOne(
                "mrp_algoregister", String.format("%s,%s", "algoimpletcalss", "name"),
                new QFilter[]{new QFilter("id", "=", algoModuleId)});
        // The node's own display name wins; the registered algorithm name is used only when
        // selectname is absent.
        selectName = selectName == null ? algoModule.getString("name")  : selectName;
        String implClassName = algoModule.getString("algoimpletcalss");
        Class<?> clazz = Class.forName(implClassName);
        // 反射执行构造函数
        Constructor<?>[] constructors = clazz.getConstructors();
        Constructor<?> con = null;
        for (Constructor<?> constructor : constructors) {
            // Only a public constructor whose single parameter is exactly IMRPEnvProvider
            // qualifies; a subtype parameter does not match.
            if (constructor == null || constructor.getParameterTypes().length != 1 || constructor.getParameterTypes()[0] != IMRPEnvProvider.class) {
                continue;
            }
            con = constructor;
            break;
        }
        if (con == null) {
            // With no matching constructor the node produces no step.
            return null;
        }
        IMRPStep step = (IMRPStep) con.newInstance(ctx);
        step.setStepDescByNodeName(selectName);
        return step;
    }

    /**
     * 获取runMode和planOrgId对应的业务策略
     */
    protected DynamicObject getBusinessConfig(String runMode, String planOrgId) {
        // Matches a calculation plan config with status C, enabled, created by the plan
        // organization, and having an entry whose run type equals runMode.
        QFilter qFilterStatus = new QFilter("status", "=", "C");
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // Long.valueOf throws when planOrgId is not numeric.
        QFilter qFilterOrg = new QFilter("createorg", "=", Long.valueOf(planOrgId));
        QFilter qFilter = new QFilter("entryentity" + "." + "runtype", "=", runMode);
        // Reads the matching entry's bizplan id under the alias bizplan, and only the single row
        // returned is used.
        DynamicObject calPlan = QueryServiceHelper.queryOne("mrp_calplanconfig", "entryentity" + "." + "bizplan" + " " + "bizplan",
                new QFilter[]{qFilter, qFilterEnable, qFilterOrg, qFilterStatus});
        if (calPlan != null) {
            Object bizPlanId = calPlan.get("bizplan");
            return QueryServiceHelper.queryOne(
                    "mrp_businessplan", "xml_tag,cellsdata_tag",
                    new QFilter[]{new QFilter("id", "=", bizPlanId)});
        }
        return null;
    }

    @Override
    public void initMRPControllerMQ() {
        // 注册MQ控制队列监听
        ctx.getMQManager().registControlQueue(ctx, MRPControllerNodeConsumer.class);
    }

    protected void calc(List<IMRPStep> steps) {
        // 设置历史跑计划结果id
        if (hisRunlog != null && hisRunlog > 0L) {
            MRPCacheManager.getInst().putData(ctx,
                    MRPRuntimeConsts.getHisCalcRunLogNumberKey(ctx.getMRPContextId()), String.valueOf(hisRunlog));
        }
        // The task name includes the run log number, and MRPRunner receives the prepared steps and
        // this runner.
        ThreadPools.executeOnceIncludeRequestContext(
                "MRPMainRunner" + "-lognum-" + ctx.getRunLogNumber(),
                new MRPRunner(ctx, steps, this));
    }

}
