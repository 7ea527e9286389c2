/*
 * Builds the shortage report of a CPS planning run. Each requirement row named in the run's custom
 * params is expanded into child rows: the component requirements of its on-work order, or the
 * children of its BOM. Each child is matched first against a dedicated supply and then against
 * ranked supplies, and any unmet quantity is recorded and expanded one level further. innerExecute
 * saves a header object, calcShortage walks the requirement indexes, and calcRequireShortage and
 * the recursive createSubEntryShortage add row maps to a shared details list and reservation maps
 * to a reserve list. Supply and requirement quantities in the context's tables are consumed in
 * place, so rollBack restores them from each row's idx and supplyqty whenever a trial pass or a
 * replacement pass is undone; innerExecute then writes the remaining rows and turns the collected
 * reservations, less what is already reserved, into reserve records in batches.
 */
package kd.mmc.mrp.controlnode.framework.step.cps;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mmc.mrp.calcnode.framework.mq.resolver.balance.MRPDataBalanceResolver;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSDependentReqStep;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSRequireStatNode;
import kd.mmc.mrp.calcnode.framework.mq.resolver.cps.CPSSupplyStatNode;
import kd.mmc.mrp.calcnode.framework.step.MRPMDependentReqNewStep;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.IMRPExecuteLogRecorder;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudCPSEnv;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.model.enums.DefaultField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.strategy.MaterialAttribute;
import kd.mmc.mrp.model.struct.ReplaceMaterialStruct;
import kd.mmc.mrp.model.struct.ReplaceStruct;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.model.table.utils.DataMatchUtils;
import kd.mmc.mrp.utils.CPSUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mmc.mrp.utils.ReserveUtil;

/**
 * A planning step run through AbstractMRPStep with its work in innerExecute. All calculation
 * helpers are static and receive the environment, the row lists and the shared supply-usage map as
 * parameters rather than reading instance state.
 */
public class CalcShortage extends AbstractMRPStep {
	/**
	 * Keys are held weakly, so an entry disappears once its key string is no longer strongly
	 * reachable elsewhere; nothing stored here can be relied on to persist.
	 */
	protected Map<String, List<RequireRowData>> cache = new WeakHashMap<String, List<RequireRowData>>();
	
	private static Log logger = LogFactory.getLog(CalcShortage.class);
	public CalcShortage(IMRPEnvProvider ctx) {
		super(ctx);
	}
	@Override
	public String getStepDesc(Locale locale) {
		// Resolves the step description through ResManager by the CalcShortage_0 resource key of
		// the controlnode module.
		return ResManager.loadKDString("","CalcShortage_0","mmc-mrp-mservice-controlnode"
	                                      ,new Object[0]);
	}

	@Override
	@SuppressWarnings({ "serial" })
	protected void innerExecute() {
        // Everything below runs inside this handle, which try-with-resources closes on every exit,
        // the early return included.
        try(TXHandle txHandle = TX.notSupported("CalcShortage.execute")){
        	// The environment is cast to KDCloudCPSEnv without a check, so this step requires a
        	// CPS environment. When isLet is false no calculation runs, and only the already
        	// recorded shortageCount is added and reported.
        	boolean isLet = ((KDCloudCPSEnv)ctx).isLet();
        	if(!isLet){
        		// shortageCount must hold an integer string here, since Integer.parseInt throws
        		// otherwise.
        		dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
        		Map<String, Object> skipDetail = new HashMap<>(4);
    			skipDetail.put("isLet", "false");
    			skipDetail.put("shortageCount", ctx.getCustomParams("shortageCount"));
    		    CPSUtil.bizMetrics(ctx, this.getClass().getName(),"CalcShortage",ctx.getCustomParams("shortageCount"), 0L, skipDetail);
    			return;
        	}

    		// The header is filled with the run log number, plan id, creation time and run type.
    		PlanModel planModel = ctx.getService(PlanModel.class);
        	DynamicObject shortageObj = BusinessDataServiceHelper.newDynamicObject("");
    		shortageObj.set("caculatelog", ctx.getRunLogNumber());
    		shortageObj.set("mrpplan", planModel.getPlanId());
    		shortageObj.set("createtime", System.currentTimeMillis());
    		shortageObj.set("runtype", ctx.getRunLog().getString("runtype"));
    		// Saved before calcShortage runs, because createSubEntryShortage may write detail rows
    		// against this header in the middle of the run once details grow past the save batch
    		// size.
    		SaveServiceHelper.save(new DynamicObject[] {shortageObj });
    		
    		
			// The requirement count is only the starting capacity; the list grows as child and
			// shortage rows are added.
			List<Map<String, Object>> details = new ArrayList<Map<String, Object>>(ctx.requireDatas().size());
			List<Map<String, Object>> reserveList = new ArrayList<>(16);
			// calcShortage fills details with report rows and reserveList with planned reservation
			// rows, and both are used after it returns.
			calcShortage((KDCloudCPSEnv)ctx, details, stepIdx, shortageObj, reserveList);
			if(!details.isEmpty()){
				// Writes the rows left after any mid-run writes. The total adds the written count
				// and the shortageCount that createSubEntryShortage accumulated for its earlier
				// writes.
				dataAmount += CPSUtil.batchExecuteSql(details, shortageObj.getLong(""),
	                    "mrp_cps_shortage.entryentity", false);
				dataAmount += Integer.parseInt(ctx.getCustomParams("shortageCount"));
			}
			
			if(!reserveList.isEmpty()){
				// Reconciles planned reservations with the reserve records already stored for the
				// enabled materials. reserveMap maps a key to each record's reserved base
				// quantity; the key is formed by String.format from the record's requirement bill,
				// requirement entry, supply and balance-entry values.
				Map<String,BigDecimal> reserveMap = new HashMap<>();
				Map<String, List<Object[]>> rowDataMap = ReserveUtil.getReserveRecordByMaterials(ctx, ctx.getEnableMaterialIds());
				Map<String, Integer> reserveColIndex = ReserveUtil.getReserveColIndex();
				// When two records produce the same key, the later one overwrites the earlier
				// quantity.
				for (Map.Entry<String, List<Object[]>> entry : rowDataMap.entrySet()) {
					for(Object[] obj : entry.getValue()){
						Integer requireIdIdx = reserveColIndex.get("bill_id");
						Integer requireEntryIdIdx = reserveColIndex.get("billentry_id");
						Integer supplyIdIdx = reserveColIndex.get("");
						Integer supplyEntryIdIdx = reserveColIndex.get("bal_entryid");
						Integer qtyIdx = reserveColIndex.get("base_qty");
						String key = String.format("", obj[requireIdIdx],obj[requireEntryIdIdx],obj[supplyIdIdx],obj[supplyEntryIdIdx]);
						reserveMap.put(key, (BigDecimal)obj[qtyIdx]);
					}
				}
				// An explicit iterator is used so that fully covered rows can be removed during
				// the walk.
				Iterator<Map<String, Object>> it = reserveList.iterator();
				while(it.hasNext()){
					Map<String, Object> map = it.next();
					// Each planned row passes the same four fields, in the same order, as the
					// stored records above, so the two key sets line up.
					String key = String.format("", map.get("bill_id"),map.get("billentry_id"),map.get(""),map.get("bal_entryid"));
					BigDecimal reserveQty = reserveMap.get(key);
					// With no stored reservation for this key, the planned row is kept unchanged.
					if(reserveQty == null){
						continue;
					}
					BigDecimal qty = (BigDecimal)map.get("qty");
					// Only the excess over the existing reservation is kept, and it is set on all
					// three quantity entries written here. For example, planned 10 with 4 already
					// reserved leaves 6, while planned 3 with 5 reserved is removed as already
					// covered.
					if(qty.compareTo(reserveQty) > 0){
						map.put("qty", qty.subtract(reserveQty));
						map.put("base_qty", qty.subtract(reserveQty));
						map.put("", qty.subtract(reserveQty));
					}else{
						it.remove();
					}
				}
				if (!reserveList.isEmpty()) {
					// Records are created in chunks of the configured planning batch size.
					int batch = (int) ctx.getCfgValue(EnvCfgItem.MRP_MATERIAL_PLANINFO_BATCH);
					int idx = 0;
					int listSize = reserveList.size();
					// subList receives the old idx as start and idx+batch as end, and then idx
					// moves on. With 250 rows and a batch of 100 this creates [0,100) and
					// [100,200), then stops because 300 is not below 250, leaving [200,250) for
					// the tail below. With exactly 200 rows the loop does only [0,100).
					while (idx + batch < listSize) {
						List<Map<String, Object>> subList = reserveList.subList(idx, idx += batch);
						ReserveUtil.createReserveRecord(ctx, subList, new HashSet<String>());
					}

					// The tail call creates the last chunk of at most batch rows, for example
					// [100,200) in the 200-row case.
					if (listSize > idx) {
						List<Map<String, Object>> subList = reserveList.subList(idx, listSize);
						ReserveUtil.createReserveRecord(ctx, subList, new HashSet<String>());
					}
				}
			}
        	
        }
	}
	
    private void calcShortage(final KDCloudCPSEnv ctx, List<Map<String, Object>> details, int stepIdx,
    		DynamicObject shortageObj, List<Map<String, Object>> reserveList) {
		// Start time for the minutes logged to the sub-step and for the metrics duration.
		long start = System.currentTimeMillis();
        // Sub-step 0 of the run log tracks this step's progress, and saveStepLog(false) follows
        // each update so the state is saved while rows are still being processed.
        final IMRPExecuteLogRecorder logRecorder = ctx.createLogRecorder();
        logRecorder.createSubStepLog(0,
                ResManager.loadKDString("","CalcShortage_1","mmc-mrp-mservice-controlnode"
                                              ,new Object[0]),
                stepIdx);
    	logRecorder.saveStepLog(false);
		// The requirement row indexes and the key-part map both arrive as JSON in custom params
		// that are set before this step runs.
		List<Integer> requireIndexs = JSON.parseArray(ctx.getCustomParams(""), Integer.class);
    	Map<Integer, Boolean> existKeyPartMap = JSON.parseObject(ctx.getCustomParams(""), Map.class);
		// One map serves all requirement rows of the run. Nodes in it are read, and their max
		// quantities adjusted, while rows are processed, and that state carries over from one
		// requirement row to the next.
		Map<Integer, CPSSupplyStatNode> allUsedSupplys = new HashMap<>();
    	int count = 0;
    	for(Integer reqRowIdx : requireIndexs){
    		// Called before each row, so the environment status is checked between requirement
    		// rows and not only at the start.
    		ctx.testEnvStatus();
    		calcRequireShortage(ctx, details, reqRowIdx, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
    		count++;
            // The progress text is formatted with the count done and the count left; with 10
            // indexes, after the third row it receives 3 and 7.
            logRecorder.updateSubStepLog(0, "entrydetailmsg",
                    String.format(ResManager.loadKDString("\u5df2\u8ba1\u7b97\u9700\u6c42\u6570\u636e\uff1a%1$s\u884c\uff0c\u5269\u4f59\u9700\u6c42\u6570\u636e:%2$s\u884c\u3002","CalcShortage_3","mmc-mrp-mservice-controlnode"
                                                  ,new Object[0]),
                    		count, requireIndexs.size() - count));
            logRecorder.saveStepLog(false);
    	}
    	// Elapsed minutes: 90,000 ms gives 90 s, which is 1.5 minutes.
    	double time = (System.currentTimeMillis() - start) / 1000.0 / 60.0;
    	logRecorder.updateSubStepLog(0, "entryoperatmin", time);
		// Metric details are the requirement rows, the detail rows still held in memory, the
		// supply nodes and the planned reservations, with details.size() as the reported amount.
		Map<String, Object> shortageDetail = new HashMap<>(8);
		shortageDetail.put("isLet", "true");
		shortageDetail.put("requireCount", String.valueOf(requireIndexs.size()));
		shortageDetail.put("detailsCount", String.valueOf(details.size()));
		shortageDetail.put("supplyNodeCount", String.valueOf(allUsedSupplys.size()));
		shortageDetail.put("reserveCount", String.valueOf(reserveList.size()));
	    CPSUtil.bizMetrics(ctx, CalcShortage.class.getName(),"CalcShortage", String.valueOf(details.size()), System.currentTimeMillis() - start, shortageDetail);

    }
	
	//静态，保证一次只要计算一个节点(避免并发产生并发问题)
	public static synchronized void calcRequireShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details,Integer reqRowIdx,
    		DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// Entry point for one requirement row. It is synchronized on the class, so only one row is
		// calculated at a time across all callers, and each call is traced as its own span.
		try (TraceSpan ts = Tracer.create("CalcShortage.calcRequireShortage","calcRequireShortage")){
			calcRequireShortageImpl(ctx, details, reqRowIdx, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
	    	// The requirement's quantity is set to zero after every call, even when the impl
	    	// returned early for a non-positive demand, so the row carries no open quantity
	    	// afterwards whichever path was taken.
	    	ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(),reqRowIdx,BigDecimal.ZERO);
		}
	
	}
	
	/**
	 * Handles one top requirement. A requirement without children becomes a single shortage row;
	 * otherwise one row for the top requirement is written and its children are evaluated
	 * recursively at level 1.
	 */
	private static void calcRequireShortageImpl(KDCloudCPSEnv ctx, List<Map<String, Object>> details,Integer reqRowIdx,
    		DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
    	RequirementDataTable requireTbl = ctx.requireDatas();
        RequireRowData reqData = requireTbl.fetchRow(reqRowIdx);
        // The row's open quantity, with ZERO as the conversion fallback; zero or a negative value
        // means there is nothing to calculate.
        BigDecimal netDemand = MRPUtil.convert(reqData.getValue(
        		DefaultField.RequireField.QTY.getName()),BigDecimal.ZERO);
        
        if(netDemand.compareTo(BigDecimal.ZERO) <= 0){
        	return;
        }
        // __MERGE_REQQTY_ records the demand the calculation starts from; it is overwritten below
        // when yield changes the figure.
        reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
        // srcDemandQty keeps the pre-yield demand for originsupplyqty, while netDemand may be
        // raised by yield.
        BigDecimal srcDemandQty = netDemand;
        // The top row serves as its own top requirement here, so any on-work children inherit its
        // own bill and core-bill fields.
        List<RequireRowData> bomEntrys = findSubEntrys(ctx, reqData, netDemand, reqData, ctx.supplyDatas(), existKeyPartMap);
        if(bomEntrys.isEmpty()){//没有子项直接放到缺货表中
        	// Level 0 row carrying the requirement, its date, key-part flags, replacement fields
        	// and core-bill fields; both quantities written are the unchanged netDemand.
        	HashMap<String, Object> row = new HashMap<>();
	        MRPDataBalanceResolver.putRequire(ctx, row, reqData, false,0);
	        row.put("origindemanddate", reqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
	        row.put("", netDemand);
	        row.put("originsupplyqty", srcDemandQty);
	        row.put("iskeypart", reqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
	        row.put("existkeypart", reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
	        //替换件维护下的字段
	        row.put("replaceplan", reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
			row.put("replacepriority", reqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
			row.put("ismianreplace", reqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
			row.put("isreplace", reqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
			row.put("corebillno", reqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
			row.put("corebillentryseq", reqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
			row.put("corebillid", reqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
			row.put("corebillentryid", reqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
	        details.add(row);
	        // The row is finished, so its quantity is cleared before the early return.
	        reqData.update(DefaultField.RequireField.QTY.getName(),BigDecimal.ZERO);
	        return;
        }
        // Yield only applies when the row has children and CPSUtil.isPomOrder accepts it; the
        // adjusted quantity then drives the children's demand.
        if(ctx.isYield()) {
			BigDecimal yield = MRPUtil.toBigDecimal(reqData.getValue(DefaultField.RequireField.YIELD.getName()));
			if (CPSUtil.isPomOrder(reqData, null)) {
				netDemand = MRPUtil.calcYield(yield, reqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);//考虑损耗率；
				reqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
			}
        }
		// Carries the same fields as the leaf row but uses the yield-adjusted netDemand. It is
		// added before any child rows, so the top row precedes its children in details.
		HashMap<String, Object> row = new HashMap<>();
		MRPDataBalanceResolver.putRequire(ctx, row, reqData, false, 0);
		row.put("", netDemand);
		row.put("origindemanddate", reqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
		row.put("originsupplyqty", srcDemandQty);
		row.put("iskeypart", reqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
		row.put("existkeypart", reqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
		//替换件维护下的字段
        row.put("replaceplan", reqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
		row.put("replacepriority", reqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
		row.put("ismianreplace", reqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
		row.put("isreplace", reqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
		row.put("corebillno", reqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
		row.put("corebillentryseq", reqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
		row.put("corebillid", reqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
		row.put("corebillentryid", reqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
		details.add(row);
		reqData.update(DefaultField.RequireField.QTY.getName(), BigDecimal.ZERO);
		// Children are evaluated against the adjusted demand, with the top row as top requirement
		// and no parent row.
		createSubEntryShortage(ctx, details, netDemand, bomEntrys, 0, reqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
    }
    /**
     * Convenience overload without a parent row, so the same-material skip in the main overload
     * never applies at this entry.
     */
    private static BigDecimal createSubEntryShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details, BigDecimal parentNetDemand,
            List<RequireRowData> bomEntrys, int llc,RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys){
    	return createSubEntryShortage(ctx, details, parentNetDemand, 
    			bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys, null);
    }

	/**
	 * Consumes supplies for each child in bomEntrys against parentNetDemand and returns how many
	 * units of parentNetDemand the children can cover, limited by the scarcest child; callers
	 * subtract that from their demand to get what is still short. Rows go to details and
	 * reservations to reserveList once any replacement pass for the child has been settled.
	 */
	private static BigDecimal createSubEntryShortage(KDCloudCPSEnv ctx, List<Map<String, Object>> details, BigDecimal parentNetDemand,
			List<RequireRowData> bomEntrys, int llc, RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys, RequireRowData parentReqData) {
    	SupplymentDataTable supplyTbl = ctx.supplyDatas();
    	llc++;//保持子项的层级为原物料的层级+1
    	// Coverage starts at the full parent demand and can only fall, since each child lowers it
    	// to the parent quantity its unmet part allows.
    	BigDecimal shortage = parentNetDemand;
    	// Both early cases return zero coverage, so a caller subtracting it keeps its demand
    	// unchanged.
    	if (bomEntrys.isEmpty()) {
    		return BigDecimal.ZERO;
    	}
    	if (parentNetDemand.compareTo(BigDecimal.ZERO) == 0) {
    		return BigDecimal.ZERO;
    	}
		//如果有替换件则可能需要回退
		List<Map<String, Object>> replaceDetails = new ArrayList<Map<String, Object>>(16);
		// Rows and reservations of the current child are held in replaceDetails and
		// replaceReserveList, so a replacement pass can roll them back before they are merged into
		// details and reserveList.
		List<Map<String, Object>> replaceReserveList = new ArrayList<>(16);

		// Scratch lists for the trial and real recursion into an on-work order's components; their
		// content is either rolled back or moved to the holding lists above.
		List<Map<String, Object>> onWorkDetail = new ArrayList<Map<String, Object>>(16);
		List<Map<String, Object>> onWorkReserveDetail = new ArrayList<>(16);
		
		PlanModel planModel = ctx.getService(PlanModel.class);

		// Reserve type per resource register id, taken from the plan's scentryentity and passed to
		// ReserveUtil when reservation rows are built.
		Map<String, String> reserveType = new HashMap<>(8);
		DynamicObjectCollection planEntries = planModel.getPlan().getDynamicObjectCollection("scentryentity");
		for (DynamicObject entry : planEntries) {
			reserveType.put(entry.getString("resourceregisters.id"), entry.getString("reservetype"));
		}
		// The plan counts as a select-bill plan when the cached bill count for this context is
		// present and positive; Integer.parseInt requires that cached value to be an integer
		// string.
		String selectBillSize = MRPCacheManager.getInst().getData(ctx,MRPRuntimeConsts.getSelectBillSizeKey(ctx.getMRPContextId()));
		boolean isSelectBillPlan = selectBillSize != null && Integer.parseInt(selectBillSize) > 0;
		// The cast unboxes, so the config item must yield a non-null Boolean.
		boolean orderInTransit = (boolean)ctx.getCfgValue(EnvCfgItem.CPS_SINGLE_LEVEL_GLOBAL_CALC_ORDERS_IN_TRANSIT);

		// Replacement structures for these children, looked up later by each child's replace plan
		// id.
		Map<String, ReplaceStruct> replaceMap = CPSUtil.getReplaceMap(ctx, bomEntrys);
		
		// Declared outside the loop and reassigned by each supply lookup below before it is used.
		CPSSupplyStatNode node = null;
		for(RequireRowData subReqData : bomEntrys){
			
			// In key-part mode only children flagged as having a key part are calculated; the rest
			// produce no row and do not lower the coverage.
			if (ctx.isKeyPart() && !MRPUtil.convert(subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()), false)) {
				continue;
			}
			// During recursion a child with the same material as its parent row is skipped, so a
			// component that repeats its parent's material is not expanded again.
			if(parentReqData != null && parentReqData.getString(DefaultField.RequireField.MATERIAL.getName()).equals(subReqData.getString(DefaultField.RequireField.MATERIAL.getName()))){
				continue;
			}

			// A child with zero usage is written back as exactly zero and skipped, so it neither
			// consumes supply nor limits coverage.
			BigDecimal unitUseQty = MRPUtil.convert(subReqData.getBigDecimal(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ZERO);
	    	if (BigDecimal.ZERO.compareTo(unitUseQty) == 0) {
	    		subReqData.update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ZERO);
	    		continue;
	    	}
	    	// Fixed scrap is added only when scrap rationing is enabled; otherwise the child's
	    	// demand has no fixed part.
	    	BigDecimal fixScrap = BigDecimal.ZERO;
	    	if (ctx.isScrapRation()) {
				fixScrap = MRPUtil.convert(subReqData.getBigDecimal(DefaultField.RequireField.__CHILDFIXSCRAP__.getName()), BigDecimal.ZERO);
			}

			// Detailed logging runs only when the config value equals the string "1".
			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
			{
				logger.warn(String.format("mmc-cps-mrprunner, CPSRequireStatNode,unitQty:%s,isScrapRation:%s,reqData:%s", unitUseQty, ctx.isScrapRation(), subReqData));
			}

			// A null amount type is treated as the empty string.
			String qtyType = null == subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName()) ? "" : (String)subReqData.getValue(DefaultField.RequireField.__CHILDAMTTYPE__.getName());
	    	BigDecimal netDemand = BigDecimal.ZERO;

			// When qtyType is the empty string, the demand is unitUseQty plus fixScrap regardless
			// of the parent quantity. Otherwise it is parent demand times usage, via
			// MRPUtil.multiply2 with the base unit, plus fixScrap; for example, parent 10, usage 2
			// and scrap 1 give 21.
			if ("".equals(qtyType)) {
				netDemand = unitUseQty.add(fixScrap);
			}
			else {
				Object unit = subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
				netDemand = MRPUtil.multiply2(ctx, unit, parentNetDemand, unitUseQty).add(fixScrap);
			}
			// Records the child's gross demand; after supply matching it is overwritten with the
			// unmet remainder.
			subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);

			// A child with a supply index has a dedicated supply, which is used before any search.
			// Its availability is the table quantity or, when a usage node exists, the node's max
			// quantity less what BOM and dependent-supply consumption already took.
			if(subReqData.getValue(DefaultField.RequireField.__SUPPLY_IDX__.getName()) != null){//专用满足
				RowData supply = supplyTbl.fetchRow(subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				BigDecimal recQty = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.QTY.getName()), BigDecimal.ZERO);
				node = allUsedSupplys.get(subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
				if(node != null){
					recQty = node.getMaxQty();
					recQty = recQty.subtract(node.getConsumeQty4BOM());
					recQty = recQty.subtract(node.getConsumeQty4DepSupply());
				}
				
                // A dedicated supply with nothing left is ignored, and the child falls through to
                // the normal search.
                if(recQty.compareTo(BigDecimal.ZERO) > 0){
                    HashMap<String, Object> row = new HashMap<>();
                    MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
                    row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
                    row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
                    row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
                    row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
                    row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
                    //替换件维护下的字段
                    row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
                    row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
                    row.put("ismianreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
                    row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
                    row.put("corebillno", subReqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
                    row.put("corebillentryseq", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
                    row.put("corebillid", subReqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
                    row.put("corebillentryid", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
                    row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
                    row.put("ishandle", true);//专用满足情况下不需要进行手工处理
                    row.put("supplybilltype", ResManager.loadKDString("","CalcNetDemand_11","mmc-mrp-mservice-controlnode"
                        ,new Object[0]));
                    row.put("supplydate", ctx.getPlanDate().getTime());
                    row.put("isvirtual", supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()));
		            row.put("idx", subReqData.getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName()));
                    // When the dedicated supply covers the child fully, the row goes straight into
                    // details rather than the holding list, so a replacement rollback never undoes
                    // it. The loop then moves to the next child without lowering coverage; for
                    // example, demand 6 against 10 available leaves 4 on the supply.
                    if(netDemand.compareTo(recQty) <= 0){
                        row.put("supplyqty", netDemand);
                        row.put("srcdemandqty", netDemand);
                        row.put("originsupplyqty", netDemand);
                        // The supply table quantity is set to what remains after this child, and
                        // the node's max quantity is reduced by the same amount.
                        supply.update(DefaultField.SupplyField.QTY.getName(), recQty.subtract(netDemand));
                        details.add(row);
            			if(node != null){
            				node.setMaxQty(node.getMaxQty().subtract(netDemand));
            			}
                        continue;
                    }else{
                        row.put("supplyqty", recQty);
                        row.put("srcdemandqty", recQty);
                        row.put("originsupplyqty", recQty);
                        // When the dedicated supply covers the child only partly, all available
                        // quantity is used and the supply drops to zero. The rest, e.g. 6 - 4 = 2,
                        // goes on to the ranked search, and this row is held so a replacement
                        // rollback can restore it through idx.
                        supply.update(DefaultField.SupplyField.QTY.getName(), BigDecimal.ZERO);
                        netDemand = netDemand.subtract(recQty);
			            replaceDetails.add(row);//可能需要回退
            			if(node != null){
            				node.setMaxQty(node.getMaxQty().subtract(recQty));
            			}
                    }
                }
			}
			                
            // A child whose exception number contains "87" gets a row with srcdemandqty only. It
            // gets no supply matching, shortage expansion, replacement or coverage update.
            if (MRPUtil.convert(subReqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName()), "").contains("87")) {
				HashMap<String, Object> row = new HashMap<>();
				MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
				row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
				row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
				row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
				row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
				row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
				//替换件维护下的字段
                row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
                row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
                row.put("ismianreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
                row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
			    row.put("corebillno", subReqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
			    row.put("corebillentryseq", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
			    row.put("corebillid", subReqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
			    row.put("corebillentryid", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
				row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
				row.put("srcdemandqty", netDemand);
				details.add(row);
				continue;
			}
            // qty keeps the demand left after any dedicated supply and before the ranked supplies;
            // it is the originQty handed to replacement, so alternates are sized against that
            // whole amount.
            BigDecimal qty = netDemand;
            // Candidate supply row indexes for this child; MRPUtil.isUseEnableOrder receives them
            // next together with the supply table.
            List<Integer> supplys = DataMatchUtils.findSupplysUtil(false, subReqData, ctx);
            MRPUtil.isUseEnableOrder(ctx, supplyTbl, supplys, subReqData);
	        Object requiretype = subReqData.getValue(DefaultField.RequireField.ENTRYREQUIRETYPE.getName());
	        Boolean isFastEnable = (Boolean) ctx.getCfgValue(EnvCfgItem.ENABLE_FAST_SUPLLY_SEARCH_MODE);
	        
            // Without fast search the candidates are ordered by supply-organization priority for
            // the requirement type and then by SupplySortComparator; the reserve-based ordering
            // below applies in both modes.
            if(!isFastEnable){
				supplys = supplyTbl.sortByPriority(subReqData.getString(DefaultField.RequireField.SUPPLYORGUNIT.getName()), supplys,
	                    requiretype == null ? null : String.valueOf(requiretype));
	            supplys.sort(new DataMatchUtils.SupplySortComparator(ctx));
            }
            supplys = ctx.supplyDatas().sortSupplyByReserve(ctx,supplys,subReqData);

            // Supplies are consumed in this order until the demand reaches zero.
            for (Integer supplyIdx : supplys) {
                RowData supply = supplyTbl.fetchRow(supplyIdx);
                BigDecimal supplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(), supplyIdx), BigDecimal.ZERO);
				//验证供应的结存库存，再次判断可用结存库存
				if (supplyQty.compareTo(BigDecimal.ZERO) <= 0) {
                    // Supplies that are already used up are passed over.
                    continue;
                }
                // Virtual supplies are never consumed here.
                Boolean isVirtual = MRPUtil.convert(supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()), false);
				if(isVirtual){
					continue;
				}
                String subReqBillId = MRPUtil.convert(subReqData.getString(DefaultField.RequireField.BILLID.getName()), "");
                String subReqBillEntryId = MRPUtil.convert(subReqData.getString(DefaultField.RequireField.BILLENTRYID.getName()), "");
                String supplyBillId = MRPUtil.convert(supply.getString(DefaultField.SupplyField.BILLID.getName()), "");
                String supplyBillEntryId = MRPUtil.convert(supply.getString(DefaultField.SupplyField.BILLENTRYID.getName()), "");
                // A supply from the same bill and entry as the requirement is passed over
                // entirely; only supplies of other bills are matched.
                if(!subReqBillId.equals(supplyBillId) || !subReqBillEntryId.equals(supplyBillEntryId)){
                	//验证可用结存库存
                	BigDecimal oriSupplyQty = supplyQty;
                	// oriSupplyQty is kept because the table is later updated from the raw
                	// quantity, while supplyQty is reduced by the node's BOM, dependent-supply and
                	// dependent consumption. For example, raw 10 with 6 consumed leaves 4 usable,
                	// and using all 4 stores 6.
                	node = allUsedSupplys.get(supplyIdx);
                	
            		if(node != null){
            			supplyQty = supplyQty.subtract(node.getConsumeQty4BOM()).subtract(node.getConsumeQty4DepSupply())
            			.subtract(node.getConsumeQty4Dep());
            			if(supplyQty.compareTo(BigDecimal.ZERO) <= 0){
            				continue;
            			}
            		}
            				
                    // A work-in-progress supply has its own component requirements, which are
                    // checked below before the supply is counted.
                    Boolean isOnWork = MRPUtil.convert(supply.getBoolean(DefaultField.SupplyField.ISONWORK.getName()), false);
					//CPS如果在途也切割不用支持
					if (isOnWork && "".equals(ctx.getCPSType()) &&
							(isSelectBillPlan || orderInTransit)) {
						// For the CPS type compared above, in-transit orders are used as plain
						// supply without component checks when the plan is a select-bill plan or
						// the in-transit config is on.
						isOnWork = false;
					}
                    if (isOnWork) {//如果是在工单并且需要切割
                		// The requirement row linked to this supply; its component rows or BOM
                		// children become the sub entries.
                		Integer findSupOrReqIndex = MRPUtil.findSupOrReqIndex(ctx, false, supplyIdx);
                		List<RequireRowData> subBomEntrys = findSubEntrys(ctx, ctx.requireDatas().fetchRow(findSupOrReqIndex), supplyQty, topReqData, supplyTbl, existKeyPartMap);
                		// Only as much as the child needs is checked; for example, demand 8
                		// against a supply of 10 checks 8.
                		if(netDemand.compareTo(supplyQty) < 0) {
                			supplyQty = netDemand;
                		}
                		//先用在途查一把，如果缺料则按照需求递归缺货计算，父项求需要递归以下
                		supplyQty = createSubEntryShortage(ctx, onWorkDetail, supplyQty, subBomEntrys, llc, topReqData, shortageObj, existKeyPartMap, onWorkReserveDetail, allUsedSupplys, subReqData);
                		// The first recursion is a trial: rollBack restores the supplies it
                		// consumed and clears its rows and reservations, leaving only the
                		// coverable quantity it returned.
                		rollBack(ctx, onWorkDetail, onWorkReserveDetail, allUsedSupplys);
                		// If the components cover nothing, this supply is skipped.
                		if(supplyQty.compareTo(BigDecimal.ZERO) == 0){//如果够用就使用在途
                			continue;
                		}
                		// The second pass is real and runs against the coverable quantity; its
                		// consumption is kept and its rows are held with the child's.
                		supplyQty = createSubEntryShortage(ctx, onWorkDetail, supplyQty, subBomEntrys, llc, topReqData, shortageObj, existKeyPartMap, onWorkReserveDetail, allUsedSupplys, subReqData);
                		// The node and the linked requirement are reduced by the quantity used;
                		// for example, components covering 5 of 8 lower the linked requirement by
                		// 5, and rollBack adds the same amount back.
                		if(node != null){
                			node.setMaxQty(node.getMaxQty().subtract(supplyQty));
                		}
                    	BigDecimal requireQty = MRPUtil.convert(ctx.requireDatas().getValue(DefaultField.RequireField.QTY.getName(),
                                findSupOrReqIndex), BigDecimal.ZERO);
                    	ctx.requireDatas().updateValue(DefaultField.RequireField.QTY.getName(),
                                findSupOrReqIndex, requireQty.subtract(supplyQty));
            		    // Moved into the child's holding lists so that a replacement rollback also
            		    // undoes the on-work consumption.
            		    replaceDetails.addAll(onWorkDetail);
            		    onWorkDetail.clear();
            		    replaceReserveList.addAll(onWorkReserveDetail);
            		    onWorkReserveDetail.clear();
            		    
                    }
                    
                    // Row pairing the child with this supply at the current level; ishandle
                    // follows the supply's storage-data flag.
                    HashMap<String, Object> row = new HashMap<>();
                    MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
		            MRPDataBalanceResolver.putSupply(ctx, row, supply, llc);
                    row.put("origindemanddate",subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
                    row.put("ishandle", MRPUtil.convert(supply.getValue(DefaultField.SupplyField.ISSTORAGEDATA.getName()), false));
                    row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
                    row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
                    row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
                    row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
                    row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
                    //替换件维护下的字段
                    row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
	                row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
	                row.put("ismianreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
	                row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
	                row.put("corebillno", subReqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
	                row.put("corebillentryseq", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
	                row.put("corebillid", subReqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
	                row.put("corebillentryid", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
	                row.put("isvirtual", supply.getValue(DefaultField.SupplyField.__VIRTUAL_SUPPLY__.getName()));
	                row.put("invtype", supply.get(DefaultField.SupplyField.INV_TYPE.getName()));
	                row.put("invstatus", supply.getValue(DefaultField.SupplyField.INV_STATUS.getName()));
                    // Consumes the smaller of demand and usable quantity. Demand 8 against usable
                    // 5 records 5 and leaves 3; demand 3 against usable 10 records 3, stores 7 on
                    // the supply and ends the search.
                    if (netDemand.compareTo(supplyQty) >= 0) {
                        netDemand = netDemand.subtract(supplyQty);
                        row.put("supplyqty", supplyQty);
                        row.put("srcdemandqty", supplyQty);
						row.put("originsupplyqty", supplyQty);
                        supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx, oriSupplyQty.subtract(supplyQty));

                    }else{
                        row.put("supplyqty", netDemand);
                        row.put("srcdemandqty", netDemand);
						row.put("originsupplyqty", netDemand);
						supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), supplyIdx, oriSupplyQty.subtract(netDemand));
                        netDemand = BigDecimal.ZERO;
                    }
                    // idx lets rollBack find the supply and return supplyqty to it.
                    row.put("idx", supplyIdx);
                    replaceDetails.add(row);//可能需要回退
                    
                    // Adds the reservation rows for this pairing to the holding list, built from
                    // the plan's reserve types and the top requirement.
                    ReserveUtil.createCPSReserveDatas(planModel, replaceReserveList, reserveType,subReqData,supply,row,topReqData);
                    if (netDemand.compareTo(BigDecimal.ZERO) == 0) {
                        break;
                    }
                }
            }
            //记录满足情况
            subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);
            //还有未满足的情况，记录缺货信息
        	if(netDemand.compareTo(BigDecimal.ZERO) > 0){
        		HashMap<String, Object> row = new HashMap<>();
                MRPDataBalanceResolver.putRequire(ctx, row, subReqData, false, llc);
                row.put("adjustsuggest", ResManager.loadKDString("","CalcShortage_2","mmc-mrp-mservice-controlnode"
                                                              ,new Object[0]));
        		row.put("originsupplyqty", netDemand);
        		row.put("origindemanddate", subReqData.getValue(DefaultField.RequireField.CPSDATE.getName()));
        		row.put("operation", subReqData.getValue(DefaultField.RequireField.OPERATION.getName()));
        		row.put("operationno", subReqData.getValue(DefaultField.RequireField.OPERATIONNO.getName()));
        		row.put("operationdesc", subReqData.getValue(DefaultField.RequireField.OPERATIONDESC.getName()));
        		row.put("iskeypart", subReqData.get(DefaultField.RequireField.__IS_KEYPART__.getName()));
        		row.put("existkeypart", subReqData.getValue(DefaultField.RequireField.__EXIST_KEYPART__.getName()));
        		//替换件维护下的字段
                row.put("replaceplan", subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));
	            row.put("replacepriority", subReqData.getValue(DefaultField.RequireField.REPLACEPRIORITY.getName()));
	            row.put("ismianreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACEPLANMM.getName()));
	            row.put("isreplace", subReqData.getValue(DefaultField.RequireField.ISREPLACE.getName()));
        		row.put("corebillno", subReqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
        		row.put("corebillentryseq", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
        		row.put("corebillid", subReqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
        		row.put("corebillentryid", subReqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
        		// Sub entries are sized to the unmet quantity only.
        		List<RequireRowData> subEntrys = findSubEntrys(ctx, subReqData, netDemand, topReqData, supplyTbl, existKeyPartMap);
        		// Yield is applied to the unmet quantity only when the child has sub entries; the
        		// merged quantity and srcdemandqty then follow the adjusted value.
        		if(!subEntrys.isEmpty() && ctx.isYield()) {
					BigDecimal yield = MRPUtil.toBigDecimal(subReqData.getValue(DefaultField.RequireField.YIELD.getName()));
					if (CPSUtil.isPomOrder(null, subReqData)) {
						netDemand = MRPUtil.calcYield(yield, subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName()), netDemand, ctx, false);
					}
					subReqData.update(DefaultField.RequireField.__MERGE_REQQTY_.getName(), netDemand);

					row.put("srcdemandqty", netDemand);
        		}

        		// Sub-level rows go to the holding list before this shortage row, so they precede
        		// it in details; the return is the part of the unmet quantity the components can
        		// cover.
        		BigDecimal childQty = createSubEntryShortage(ctx, replaceDetails, netDemand, subEntrys, llc, topReqData, shortageObj, existKeyPartMap, replaceReserveList, allUsedSupplys, subReqData);
        		// The plan date is set as the supply date only when the components cover
        		// something.
        		if(childQty.compareTo(BigDecimal.ZERO) > 0){
        			row.put("supplydate", ctx.getPlanDate().getTime());

        		}
        		// What the components leave is the shortage; for example, 5 unmet with 3 covered
        		// leaves 2.
        		netDemand = netDemand.subtract(childQty);
        		row.put("", netDemand);
	            replaceDetails.add(row);
        	}

            //进行替换件计算
        	if (ctx.isReplace()) {
        		// Replacement may rerun this child with alternates; it rolls back the held rows
        		// first and returns the new unmet quantity.
        		netDemand = getReplaceQty(ctx, topReqData, subReqData, replaceMap, replaceDetails, shortageObj, existKeyPartMap, replaceReserveList, qty, netDemand,llc, parentNetDemand, allUsedSupplys);
        	}
            // Held rows and reservations are final from here on, and the holding lists are emptied
            // for the next child.
            details.addAll(replaceDetails);
            replaceDetails.clear();
            reserveList.addAll(replaceReserveList);
            replaceReserveList.clear();
            // Lowers coverage by this child's unmet quantity. A child whose qtyType is the empty
            // string and that has any unmet quantity drops coverage to zero.
            if(ctx.isReplace()){
            	// With replacement on and a row index other than -1, the unmet quantity is
            	// subtracted from the parent demand directly; for example, parent 10 with 3 unmet
            	// caps coverage at 7.
            	if (subReqData.getRowIdx().intValue() != -1) {//替代料的情况下缺料数量继承旧的缺料数量
            		if ("".equals(qtyType)) {
            			if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
                			shortage = BigDecimal.ZERO;
                		}
            		}
            		else {
            			BigDecimal min = parentNetDemand.subtract(netDemand);
                		shortage = shortage.compareTo(min) >= 0 ? min : shortage;
            		}
            	}
            	else if ("".equals(qtyType)) {
        			if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
            			shortage = BigDecimal.ZERO;
            		}
        		}
        		else {
        			Object unit = subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName());
        			// The unmet child quantity is converted back to parent units: fixed scrap is
        			// removed, the rest is divided by usage and rounded up. For example, parent
        			// 10, usage 2, no scrap and 5 unmet give ceil(5/2) = 3, so coverage falls to
        			// 7.
        			BigDecimal min = parentNetDemand.subtract(MRPUtil.divide(ctx, unit,  netDemand.subtract(fixScrap), unitUseQty, RoundingMode.CEILING));
            		shortage = shortage.compareTo(min) >= 0 ? min : shortage;
        		}
            }else{
        		// Without replacement the rules are those of the row-index -1 case above.
        		if ("".equals(qtyType)) {
        			if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
            			shortage = BigDecimal.ZERO;
            		}
        		}
        		else {
        			Object unit = subReqData.getValue(DefaultField.RequireField.BASEUNIT.getName());

        			BigDecimal min = parentNetDemand.subtract(MRPUtil.divide(ctx, unit,  netDemand.subtract(fixScrap), unitUseQty, RoundingMode.CEILING));
            		shortage = shortage.compareTo(min) >= 0 ? min : shortage;

        		}
            }

			// Once details exceed the save batch size they are written against the header mid-run,
			// and shortageCount accumulates their number for the totals in innerExecute.
			if(shortageObj != null && details.size() > CPSUtil.getDetailSaveBatch(ctx)){
				
    			if(ctx.getCustomParams("shortageCount") == null){
    				ctx.putCustomParams("shortageCount", String.valueOf(details.size()));
    			}else{
    				ctx.putCustomParams("shortageCount",String.valueOf(Integer.parseInt(ctx.getCustomParams("shortageCount")) + details.size()));
    			}
    			CPSUtil.batchExecuteSql(details, shortageObj.getLong(""),
	                    "mrp_cps_shortage.entryentity", false);
    		}
        	
		}
		// The parent quantity still coverable after all children have been processed.
		return shortage;
	}
	
    /**
     * Reruns the child through the replacement structure found by its replace plan id, but only
     * when such a structure exists and the child's row index is -1; otherwise netDemand is
     * returned unchanged.
     */
    private static BigDecimal getReplaceQty(KDCloudCPSEnv ctx, RequireRowData topReqData, RequireRowData subReqData, Map<String, ReplaceStruct> replaceMap, List<Map<String, Object>> details, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, BigDecimal originQty, BigDecimal netDemand, int llc, BigDecimal parentNetDemand, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
        String replacePlanId = String.valueOf(subReqData.getValue(DefaultField.RequireField.REPLACEPLAN.getName()));//辅助计划id
        ReplaceStruct struct = replaceMap.get(replacePlanId);//该物料的替换策略
        // Lowered because createSubEntryShortage raises the level again, so alternates land on the
        // child's own level.
        llc--;
		if (struct != null && subReqData.getRowIdx().intValue() == -1) {
			netDemand = calcReplace4BOM( ctx,  topReqData,  subReqData,  details,  shortageObj,  existKeyPartMap, reserveList, originQty, netDemand, llc, struct, allUsedSupplys);
		}

		return netDemand;
    }
	
	/**
	 * Chooses how originQty is redistributed among the main material and its alternates according
	 * to the structure's strategy code, and returns the unmet quantity.
	 */
	private static BigDecimal calcReplace4BOM(KDCloudCPSEnv ctx, RequireRowData topReqData, RequireRowData subReqData, List<Map<String, Object>> details, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, BigDecimal originQty, BigDecimal netDemand, int llc, ReplaceStruct struct, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		// The values passed to String.format are the main material's bill, entry, replace plan,
		// material and the level; the result is the custom-param key checked for a stored
		// priority.
		String key = String.format("",
				struct.getMainReplaceM().getRequireRowData().getString(DefaultField.RequireField.BILLID.getName()),
				struct.getMainReplaceM().getRequireRowData().getString(DefaultField.RequireField.BILLENTRYID.getName()),
				struct.getMainReplaceM().getRequireRowData().getString(DefaultField.RequireField.REPLACEPLAN.getName()),
				struct.getMainReplaceM().getMaterial(), llc);
		String replaceStra = struct.getReplaceStra();
		if ("1001".equals(replaceStra)) {
			// When a priority is stored under the key, only the alternate with that priority is
			// calculated, together with its companion materials, after the held rows are rolled
			// back.
			if (ctx.getCustomParams(key) != null) {
				String priority = ctx.getCustomParams(key);
				for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {
					if (!priority.equals(rpStruct.getPriority().toString())) {
						continue;
					}
					rollBack(ctx, details, reserveList, allUsedSupplys);
					List<RequireRowData> bomEntrys = new ArrayList<>();
					bomEntrys.add(rpStruct.getRequireRowData());
					bomEntrys.addAll(rpStruct.getRepMaterials().values());
					// forceChangeReplace(false) brackets every nested calculation in these
					// helpers, with true restored right after; a new nested call must keep the
					// same pair.
					ctx.forceChangeReplace(false);
					BigDecimal qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
					ctx.forceChangeReplace(true);
					// Unmet equals demand minus what the alternate set covers; for example, 100
					// with 70 covered leaves 30.
					netDemand = originQty.subtract(qty);
					return netDemand;
				}
			}else {
				// Without a stored priority, a still-short child goes through the batch search for
				// a fully covering alternate, while a fully met one is recalculated with the main
				// material's companions.
				if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
					netDemand = getBatchReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap, reserveList, originQty, struct, allUsedSupplys);
				}
				else {
					netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap, reserveList, struct, allUsedSupplys);
				}
			}
		}else if ("1003".equals(replaceStra)) {
			// Works like the branch above, except that every alternate with the stored priority is
			// calculated in turn rather than only the first.
			if (ctx.getCustomParams(key) != null) {
				String priority = ctx.getCustomParams(key);
				for (ReplaceMaterialStruct rpStruct : struct.getReplaceMs()) {
					if (!priority.equals(rpStruct.getPriority().toString())) {
						continue;
					}
					rollBack(ctx, details, reserveList, allUsedSupplys);
					List<RequireRowData> bomEntrys = new ArrayList<>();
					bomEntrys.add(rpStruct.getRequireRowData());
					bomEntrys.addAll(rpStruct.getRepMaterials().values());
					ctx.forceChangeReplace(false);
					BigDecimal qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
					ctx.forceChangeReplace(true);
					netDemand = originQty.subtract(qty);
				}
			}else {
				if (netDemand.compareTo(BigDecimal.ZERO) > 0) {
					netDemand = getMixReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap, reserveList, originQty, struct, allUsedSupplys);
				}
				else {
					netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap, reserveList, struct, allUsedSupplys);
				}

			}
		}
		else if (subReqData.getRowIdx().intValue() == -1){
			// Other strategy codes with row index -1 use the mixed allocation.
			netDemand = getMixReplaceQty(ctx, details, llc, topReqData, shortageObj, existKeyPartMap, reserveList, originQty, struct, allUsedSupplys);
		}
		else {			
			netDemand = getMainReplaceQty(ctx, details, originQty, llc, topReqData, shortageObj, existKeyPartMap, reserveList, struct, allUsedSupplys);
		}
		return netDemand;
	}

	/**
	 * Recalculates originQty on the main material plus its companion materials and returns the
	 * unmet part; without companions nothing is recalculated and zero is returned.
	 */
	private static BigDecimal getMainReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details, BigDecimal originQty, int llc, RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, ReplaceStruct struct, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		BigDecimal qty = BigDecimal.ZERO;
		if(!mainReplaceM.getRepMaterials().isEmpty()){//优先高的替换料比例可能和主物料不一致需要再次计算
			// The child's held rows are undone first, so the supplies are consumed only once.
			rollBack(ctx, details, reserveList, allUsedSupplys);
			List<RequireRowData> bomEntrys = new ArrayList<>();
			// Main usage is set to 1 for the call and restored afterwards. originQty is already in
			// the child's units and is passed as parent demand, so multiplying by the real usage
			// again would count it twice.
			BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);
			bomEntrys.add(mainReplaceM.getRequireRowData());
			bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			qty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
		}
		else {
			// With no companions, qty equals originQty and the result is zero.
			qty = originQty;
		}
		return originQty.subtract(qty);
	}

	/**
	 * Allocates originQty across the main material and its alternates and returns the unmet part.
	 * For strategy 1003 a single alternate that covers everything is preferred; otherwise the main
	 * material goes first and alternates in list order take what is left.
	 */
	private static BigDecimal getMixReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details, int llc, RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, BigDecimal originQty, ReplaceStruct struct, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
		rollBack(ctx, details, reserveList, allUsedSupplys);

		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		String replaceMethod = struct.getReplaceMethod();
		List<RequireRowData> bomEntrys = new ArrayList<>();
		List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
		String replaceStra = struct.getReplaceStra();
		// Each alternate is tried alone against the full quantity, with a rollback after each
		// failed trial; the first one that covers everything is kept.
		if ("1003".equals(replaceStra)) {
			ReplaceMaterialStruct rp = null;
			out:for (ReplaceMaterialStruct rpStruct : replaceMs) {
				bomEntrys.clear();
				bomEntrys.add(rpStruct.getRequireRowData());
				ctx.forceChangeReplace(false);
				BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				if (calcTargetQty.compareTo(originQty) >= 0) {
					rp = rpStruct;
					break out;
				}
				rollBack(ctx, details, reserveList, allUsedSupplys);

			}
			BigDecimal netDemand = BigDecimal.ZERO;
			// The successful trial is undone as well, before the final calculation with
			// companions.
			rollBack(ctx, details, reserveList, allUsedSupplys);
			bomEntrys.clear();
			if (rp != null) {
				bomEntrys.add(rp.getRequireRowData());
				bomEntrys.addAll(rp.getRepMaterials().values());

				ctx.forceChangeReplace(false);
				BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				netDemand = originQty.subtract(calcTargetQty);
				return netDemand;
			}
		}
		//优先级标识+替代批量表示替代件都禁用时按照主物料计算，按照批量的话就是全部替代都计算一遍
		rollBack(ctx, details, reserveList, allUsedSupplys);
		// netDemand tracks the unmet quantity with companions included, while mainQty tracks the
		// part the materials alone have not yet covered.
		BigDecimal netDemand = originQty;
		BigDecimal mainQty = originQty;
		List<Map<String, Object>> copyDetails = new ArrayList<>();
		List<Map<String, Object>> copyReserveList = new ArrayList<>();
		BigDecimal calcTargetQty;
		BigDecimal rate = MRPUtil.convert(mainReplaceM.getRequireRowData().get(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName()), BigDecimal.ONE);//主品因为消耗系数可能需要处理一下
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);
		bomEntrys.clear();
		bomEntrys.add(mainReplaceM.getRequireRowData());
		ctx.forceChangeReplace(false);
		// The main material alone covers calcTargetQty; for example, originQty 100 with 60 covered
		// leaves mainQty at 40.
		calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
		ctx.forceChangeReplace(true);
		mainQty = mainQty.subtract(calcTargetQty);
		
		// After the solo pass is rolled back, companions are added and the calculation is rerun on
		// the 60 the main material covered, so netDemand becomes 100 minus what main and
		// companions cover together.
		bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
		rollBack(ctx, details, reserveList, allUsedSupplys);
		ctx.forceChangeReplace(false);
		calcTargetQty = createSubEntryShortage(ctx, details, calcTargetQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
		ctx.forceChangeReplace(true);
		netDemand = netDemand.subtract(calcTargetQty);
		mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
		// Alternates take the remainder in list order: with mainQty 40, one covering 25 leaves 15,
		// and the next covering 15 leaves 0 and ends the loop. Rows are built in the copy lists
		// and merged into details after each alternate.
		for (ReplaceMaterialStruct rpStruct : replaceMs) {
			//calc main qty
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());
			ctx.forceChangeReplace(false);
			calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			mainQty = mainQty.subtract(calcTargetQty);
			// The solo pass is undone before the alternate is recalculated with its companions on
			// the quantity it covered.
			rollBack(ctx, copyDetails, copyReserveList, allUsedSupplys);
			bomEntrys.addAll(rpStruct.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			calcTargetQty = createSubEntryShortage(ctx, copyDetails, calcTargetQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = netDemand.subtract(calcTargetQty);
			details.addAll(copyDetails);
			copyDetails.clear();
			reserveList.addAll(copyReserveList);
			copyReserveList.clear();
			if (mainQty.compareTo(BigDecimal.ZERO) == 0) {
				break;
			}
		}
		// Anything still uncovered goes to the main material with companions or, when
		// replaceMethod is not the empty string, to the first alternate; its coverage is
		// subtracted from netDemand and its rows are merged.
		if (mainQty.compareTo(BigDecimal.ZERO) > 0) {
			if ("".equals(replaceMethod)) {
				//采用主物料的方法
				mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), BigDecimal.ONE);
				bomEntrys.clear();
				bomEntrys.add(mainReplaceM.getRequireRowData());
				bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
				ctx.forceChangeReplace(false);
				calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
				mainReplaceM.getRequireRowData().update(DefaultField.RequireField.__DEPENDENT_UNIT_QTY__.getName(), rate);
			}else {
				//如果选中了优先指定则按照优先级最高的计算
				bomEntrys.clear();
				bomEntrys.add(replaceMs.get(0).getRequireRowData());
				bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
				ctx.forceChangeReplace(false);
				calcTargetQty = createSubEntryShortage(ctx, copyDetails, mainQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, copyReserveList, allUsedSupplys);
				ctx.forceChangeReplace(true);
			}

			netDemand = netDemand.subtract(calcTargetQty);
			details.addAll(copyDetails);
			copyDetails.clear();
			reserveList.addAll(copyReserveList);
			copyReserveList.clear();
		}
		return netDemand;
	}

	/**
	 * Looks for the first alternate that covers originQty alone and calculates it with its
	 * companions. If none does, the whole quantity goes to the main material or to the first
	 * alternate, depending on replaceMethod.
	 */
	private static BigDecimal getBatchReplaceQty(KDCloudCPSEnv ctx, List<Map<String, Object>> details, int llc, RequireRowData topReqData, DynamicObject shortageObj, Map<Integer, Boolean> existKeyPartMap, List<Map<String, Object>> reserveList, BigDecimal originQty, ReplaceStruct struct, Map<Integer,CPSSupplyStatNode> allUsedSupplys) {
		rollBack(ctx, details, reserveList, allUsedSupplys);
		//替代批量不满足情况使用主物料计算（如果启用了优先级则使用优先级高的计算）
		ReplaceMaterialStruct mainReplaceM = struct.getMainReplaceM();
		String replaceMethod = struct.getReplaceMethod();
		List<RequireRowData> bomEntrys = new ArrayList<>(16);
		List<ReplaceMaterialStruct> replaceMs = struct.getReplaceMs();
		ReplaceMaterialStruct rp = null;
		// Each trial is rolled back unless it covered everything, which ends the search.
		out:for (ReplaceMaterialStruct rpStruct : replaceMs) {
			bomEntrys.clear();
			bomEntrys.add(rpStruct.getRequireRowData());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			if (calcTargetQty.compareTo(originQty) >= 0) {
				rp = rpStruct;
				break out;
			}
			rollBack(ctx, details, reserveList, allUsedSupplys);
		}

		BigDecimal netDemand = BigDecimal.ZERO;
		// The winning trial is undone so that the final pass with companions consumes the supplies
		// only once.
		rollBack(ctx, details, reserveList, allUsedSupplys);
		bomEntrys.clear();
		if (rp != null) {
			bomEntrys.add(rp.getRequireRowData());
			bomEntrys.addAll(rp.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		}else if ("".equals(replaceMethod)) {
			//采用主物料的方法
			bomEntrys.add(mainReplaceM.getRequireRowData());
			// The main material with its companions takes the full quantity, at the usage stored
			// on its row.
			bomEntrys.addAll(mainReplaceM.getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		}else {
			//如果选中了优先指定则按照优先级最高的计算
			bomEntrys.add(replaceMs.get(0).getRequireRowData());
			// The first alternate in the list, with its companions, takes the full quantity.
			bomEntrys.addAll(replaceMs.get(0).getRepMaterials().values());
			ctx.forceChangeReplace(false);
			BigDecimal calcTargetQty = createSubEntryShortage(ctx, details, originQty, bomEntrys, llc, topReqData, shortageObj, existKeyPartMap, reserveList, allUsedSupplys);
			ctx.forceChangeReplace(true);
			netDemand = originQty.subtract(calcTargetQty);
		}

		return netDemand;
	}

		/**
		 * Undoes a held calculation. It clears the reservation list, returns each row's supplyqty
		 * to the supply named by its idx, reverses linked on-work requirement reductions and node
		 * max-quantity reductions, and then empties details. Rows without idx, such as shortage
		 * rows, are only dropped.
		 */
		private static void rollBack(KDCloudCPSEnv ctx, List<Map<String, Object>> details, List<Map<String, Object>> reserveList, Map<Integer, CPSSupplyStatNode> allUsedSupplys) {
    	reserveList.clear();
		RequirementDataTable requireTbl = ctx.requireDatas();
		SupplymentDataTable supplyTbl = ctx.supplyDatas();
		for (Map<String, Object> entry : details) {
    		// A missing idx converts to -1, and such a row restores nothing.
    		Integer idx = MRPUtil.convert(entry.get("idx"), -1);
    		if(idx != -1){
    			BigDecimal qty = MRPUtil.convert(entry.get("supplyqty"), BigDecimal.ZERO);
    			BigDecimal supplyQty = MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.QTY.getName(),idx), BigDecimal.ZERO);
				// The restored quantity is the current quantity plus what was used; for example, 3
				// left and 5 used gives 8.
				BigDecimal oriQty = qty.add(supplyQty);
				Integer findSupOrReqIndex = MRPUtil.findSupOrReqIndex(ctx, false, idx);
				boolean isReceive = false;
				if(findSupOrReqIndex != -1 ){
					Integer recSupplyIdx = requireTbl.fetchRow(findSupOrReqIndex).getInteger(DefaultField.RequireField.__SUPPLY_IDX__.getName());
					// When the supply is the dedicated supply of its linked requirement and has a
					// usage node, the node's BOM and dependent-supply consumption are added back
					// too, because the dedicated branch wrote the table quantity net of them.
					if(recSupplyIdx != null && recSupplyIdx.equals(idx) && allUsedSupplys.get(idx) != null){
	    				CPSSupplyStatNode node = allUsedSupplys.get(idx);
	    				oriQty = oriQty.add(node.getConsumeQty4BOM()).add(node.getConsumeQty4DepSupply());
	    				isReceive = true;
	    			}
				}
    			// The restored value is written for every row with an idx, whether or not the node
    			// adjustment applied.
    			supplyTbl.updateValue(DefaultField.SupplyField.QTY.getName(), idx, oriQty);
				// Mirrors the on-work branch, which reduced the linked requirement by the quantity
				// used.
				if (MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(), idx), false)) {
					BigDecimal requireQty = MRPUtil.convert(requireTbl.getValue(DefaultField.RequireField.QTY.getName(),
							findSupOrReqIndex), BigDecimal.ZERO);
					requireTbl.updateValue(DefaultField.RequireField.QTY.getName(),
							findSupOrReqIndex, requireQty.add(qty));

				}
				// The node's max quantity is raised back for dedicated and on-work supplies,
				// undoing the setMaxQty reductions made when they were consumed.
				if(isReceive||MRPUtil.convert(supplyTbl.getValue(DefaultField.SupplyField.ISONWORK.getName(),idx), false)){
					if(allUsedSupplys.get(idx) != null){
						CPSSupplyStatNode node = allUsedSupplys.get(idx);
						node.setMaxQty(node.getMaxQty().add(qty));
					}
				}
    		}

    	}
    	// Cleared last, after all supplies are restored, so the caller can reuse the same list.
    	details.clear();
	}
    /**
     * Returns the child rows of a requirement. For an on-work row these are the existing
     * requirement rows whose supply bill id equals its bill entry id; otherwise they are the BOM
     * children created through CPSDependentReqStep. An empty list makes the requirement a leaf.
     */
    @SuppressWarnings("unused")
	private static List<RequireRowData> findSubEntrys(KDCloudCPSEnv ctx, RequireRowData reqData, BigDecimal netDemand, RequireRowData topReqData, SupplymentDataTable supplyTbl, Map<Integer, Boolean> existKeyPartMap) {
		List<RequireRowData> bomEntrys = new ArrayList<RequireRowData>(5);
		// A missing on-work flag is treated as false.
		Boolean isOnWork = reqData.getBoolean(DefaultField.RequireField.__ISONWORK__.getName());
		if(isOnWork == null){
			isOnWork = false;
		}
        if (isOnWork) {
            Long billEntryId = reqData.getLong(DefaultField.RequireField.BILLENTRYID.getName());

            fillOnWorkSubEntrys(ctx, billEntryId, ctx.requireDatas(), bomEntrys, topReqData, supplyTbl);
        }
		
		// BOM expansion only runs when no on-work component rows were found.
		if(bomEntrys.isEmpty()){
    		
    		String exceptionNum = reqData.getString(DefaultField.RequireField.EXCEPTIONNUMBER.getName());
            
    		// An exception number containing "30", or a missing supply organization, stops the
    		// expansion.
    		if (exceptionNum != null && exceptionNum.contains("30")) {
    		    return bomEntrys;
    		}
    		
    		if(reqData.getValue(DefaultField.RequireField.SUPPLYORGUNIT.getName()) == null){
    		    return bomEntrys;
    		}
    		
            MRPMDependentReqNewStep depReqStep = new CPSDependentReqStep(ctx);

    		// findBOM runs before the purchased-part check, so for a purchased part a BOM may be
    		// looked up, but its children are never used.
    		int bomIdx = depReqStep.findBOM(reqData, netDemand);
    		
			if (MaterialAttribute.PURCHASEDPART.getValue() == MRPUtil.convert(reqData.get(DefaultField.RequireField.MATERIALATTR.getName()), MaterialAttribute.OTHER.getValue())) {
    		    return bomEntrys;
    		}
			// When no BOM is found, the row is tagged as BOM-not-found, except for the CPS type
			// equal to the compared literal.
			if(bomIdx < 0){
				if(!"".equals(ctx.getCPSType())) {
					CPSUtil.tagBOMNotFound(reqData);
				}
	    		return bomEntrys;
	    	}
    		
    		BOMStructDataTable bomTbl = ctx.bomDatas();
            // The BOM index is stored on the row before its children are read.
            reqData.update(DefaultField.RequireField.__BOM_IDX__.getName(), bomIdx);
    		String bomFID = String.valueOf(bomTbl.getValue(DefaultField.BOMField.BOMID.getName(), bomIdx));
    		// Children of the BOM are found by its id; if there are none, the row is tagged as
    		// having no BOM entries.
    		List<Integer> bomIdxs = DataMatchUtils.findBOMChildren(ctx, new HashMap<>(), bomFID);
    		if (bomIdxs.isEmpty()) {
    			CPSUtil.tagBOMEntrysNotFound(reqData);
    			return bomEntrys;
    		}
    		Map<String, ReplaceStruct> repStructs = new HashMap<>(16);//替换件
    		
    		// Dates are calculated for the parent with the demand quantity before any child rows
    		// are created.
    		depReqStep.calcDate(reqData, netDemand);
    		// These maps are shared by all children of this BOM during createChildrenStruct.
    		HashMap<Integer, Integer> parentBalancePeriod = new HashMap<>(16);
    		HashMap<Integer, BigDecimal> parentQuota = new HashMap<>(16);
    		HashMap<Integer, BigDecimal> rQtyMap = new HashMap<>(16);

    		// j is passed along with the child's BOM index, and bomEntrys is passed to receive the
    		// created child rows.
    		for (int j = 0; j < bomIdxs.size(); j++) {
    			CPSRequireStatNode.createChildrenStruct(depReqStep, bomEntrys, ctx, reqData,rQtyMap, parentQuota, parentBalancePeriod, repStructs, bomIdxs, bomIdxs.get(j), bomFID, j, false,existKeyPartMap);
    		}
		}
		return bomEntrys;
    }
    /**
     * Collects the component requirement rows of an on-work order and rewrites their bill,
     * core-bill, model-number and lot fields to those of the top requirement, so the rows for
     * these components are reported under the top order.
     */
    private static void fillOnWorkSubEntrys(IMRPEnvProvider ctx,
    		Long billEntryId,
			RequirementDataTable requireTbl, List<RequireRowData> bomEntrys,RequireRowData topReqData, SupplymentDataTable supplyTbl) {
		// The SUPPLYBILLID column index is looked up by the order's bill entry id.
		List<Integer> subRows = requireTbl
				.getCol(DefaultField.RequireField.SUPPLYBILLID.getName()).get(billEntryId);
		if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
		{
			logger.warn(String.format("mmc-cps-mrprunner, CalcShortage,billid:%s,subRows:%s", billEntryId, subRows));
		}
		// Rows are changed in place in the requirement table, so later reads of these rows see the
		// top requirement's values.
		for (Integer depRowIdx : subRows) {
			RequireRowData tmpBomEntry = requireTbl.fetchRow(depRowIdx);
			//子项涉及缺货表的以父项替代索取、订单行的值
			// The origin is kept from the first time: later the bill fields hold an earlier parent's.
			if (tmpBomEntry.getValue(DefaultField.RequireField.ORIGIN_BILLID.getName()) == null) {
				tmpBomEntry.update(DefaultField.RequireField.ORIGIN_BILLENTITY.getName(), tmpBomEntry.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
				tmpBomEntry.update(DefaultField.RequireField.ORIGIN_BILLID.getName(), tmpBomEntry.getValue(DefaultField.RequireField.BILLID.getName()));
				tmpBomEntry.update(DefaultField.RequireField.ORIGIN_BILLNUMBER.getName(), tmpBomEntry.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
				tmpBomEntry.update(DefaultField.RequireField.ORIGIN_BILLENTRYID.getName(), tmpBomEntry.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
				tmpBomEntry.update(DefaultField.RequireField.ORIGIN_BILLENTRYSEQ.getName(), tmpBomEntry.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
			}
			
			// These fields are overwritten on every call, so a row reached from several top
			// requirements holds the values of the latest one.
			tmpBomEntry.update(DefaultField.RequireField.BILLID.getName(), topReqData.getValue(DefaultField.RequireField.BILLID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLENTRYID.getName(), topReqData.getValue(DefaultField.RequireField.BILLENTRYID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLNUMBER.getName(), topReqData.getValue(DefaultField.RequireField.BILLNUMBER.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILLENTRYSEQ.getName(), topReqData.getValue(DefaultField.RequireField.BILLENTRYSEQ.getName()));
			tmpBomEntry.update(DefaultField.RequireField.BILL_ENTITY.getName(), topReqData.getValue(DefaultField.RequireField.BILL_ENTITY.getName()));
			tmpBomEntry.update(DefaultField.CommonField.__MODEL_NUMBER__.name(), topReqData.getValue(DefaultField.CommonField.__MODEL_NUMBER__.name()));

			tmpBomEntry.update(DefaultField.RequireField.COREBILLNO.getName(), topReqData.getValue(DefaultField.RequireField.COREBILLNO.getName()));
			tmpBomEntry.update(DefaultField.RequireField.COREBILLENTRYSEQ.getName(), topReqData.getValue(DefaultField.RequireField.COREBILLENTRYSEQ.getName()));
			tmpBomEntry.update(DefaultField.RequireField.COREBILLID.getName(), topReqData.getValue(DefaultField.RequireField.COREBILLID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.COREBILLENTRYID.getName(), topReqData.getValue(DefaultField.RequireField.COREBILLENTRYID.getName()));
			tmpBomEntry.update(DefaultField.RequireField.LOT.getName(), topReqData.getValue(DefaultField.RequireField.LOT.getName()));

			if ("1".equals(ctx.getCfgValue(EnvCfgItem.RECORD_DETAIL_LOG)))
			{
				logger.warn(String.format("mmc-cps-mrprunner, depRowIdx:%s,require:%s", depRowIdx, tmpBomEntry));
			}

			bomEntrys.add(tmpBomEntry);
		}

	}
}
