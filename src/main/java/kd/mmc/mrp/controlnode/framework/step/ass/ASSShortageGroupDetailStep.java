/*
 * Creates one shortage-detail header for the current run and then spreads the shortage calculation
 * over background events. innerExecute first lets an optional extension plugin prepare data.
 * createHead then reads every demand and supply date of this run and turns the range from the
 * earliest to the latest day into a list of daily columns. It saves that list as JSON on a new
 * mrp_assshortagedetail record and also caches it in the context. Each material to calculate goes
 * into exactly one group of up to 5000, each group is published as an event carrying the header
 * pk, and the step then waits for the responses.
 */
package kd.mmc.mrp.controlnode.framework.step.ass;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.common.util.DateUtils;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.mq.IMRPEventManager;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.framework.mq.event.ass.ASSCreateShortageDetailNewEvent;
import kd.mmc.mrp.framework.step.AbstractMRPStep;
import kd.mmc.mrp.integrate.KDCloudASSEnv;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.mservice.algorithm.IASSCreateShortageDetailExt;
import kd.mmc.mrp.utils.ExtPluginUtil;

/**
 * 齐套缺料明细分组计算
 */
public class ASSShortageGroupDetailStep extends AbstractMRPStep
{
    /**
     * Context custom-param key under which createHead stores the daily-column JSON, so handlers of
     * the published events can read the same column list.
     */
    private static final String cachekey = "ASS_SHORTAGE_FIELDS";

    public ASSShortageGroupDetailStep(IMRPEnvProvider ctx)
    {
        super(ctx);
    }

    @Override public String getStepDesc(Locale locale) {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override protected void innerExecute() {
    
        // The plugin is looked up by its extension key and may be null, so the preparation hook
        // runs only when an extension exists.
        IASSCreateShortageDetailExt extPlugin =
                ExtPluginUtil.getProxyPlugin(null, IASSCreateShortageDetailExt.class,
                        "MRP_ASS_CREATE_SHORTAGE_DETAIL_EXT", null);
        if (extPlugin != null) {
            // 发布前准备
            extPlugin.prepareDataBeforePublishEvent(ctx);
        }
    
        // The header must exist before any event is published, because every event carries its pk
        // and the column JSON is cached inside this call.
        String pk = createHead();
    
        List<Set<String>> llcMaterialSets = this.ctx.bomDatas().getLLC();
    
        // Copied into a new set because removeAll below changes it and must not change the bom
        // data's own collection.
        Set<String> allReqIds = new HashSet<>(this.ctx.bomDatas().getRequireMaterials());
    
        IMRPEventManager manager = ctx.getService(IMRPEventManager.class);
    
        // 汇总低位码中的物料及其余需求物料
        Set<String> calMaterialIds = new HashSet<>(2);
    
        // After the loop, allReqIds keeps only require materials that appear on no LLC level, e.g.
        // levels {A,B},{C} with require {B,D} leave {D}, giving calc set {A,B,C,D}.
        for (Set<String> materialIds : llcMaterialSets) {
            calMaterialIds.addAll(materialIds);
            allReqIds.removeAll(materialIds);
        }
        
        if (!allReqIds.isEmpty()) {
            calMaterialIds.addAll(allReqIds);
        }
    
        // dataAmount is the number of distinct materials sent for calculation.
        dataAmount = calMaterialIds.size();
    
        // 物料分批发送
        int groupSize = 5000;
    
        // 将calMaterialIds转换为List以便使用index操作
        List<String> list = new ArrayList<>(calMaterialIds);
    
        // 计算需要分成多少组
        int groupsCount = (int) Math.ceil((double) list.size() / groupSize);
    
        // 将List分割成子集Set列表
        List<Set<String>> subSets = IntStream.range(0, groupsCount)
                .mapToObj(i -> list
                        .subList(i * groupSize, Math.min((i + 1) * groupSize, list.size())))
                .map(HashSet::new).collect(Collectors.toList());
    
        // 遍历子集，发布事件
        for (Set<String> subSet : subSets) {
            // Groups come from ceil(size/5000) slices of the list, e.g. 12001 materials give 3
            // groups of 5000, 5000 and 2001; with no materials no event is published.
            MRPEvent event = createEvent(subSet, pk);
            manager.publishCalcEvent(event);
        }
        // Waits for answers to the published calc events, so the step ends only after the groups
        // are handled.
        manager.wait4Response();
    
    }
    
    private MRPEvent createEvent(String materialId, String pk) {
        return null;
    }
    
    /**
     * Puts the group's material ids as a JSON string under KEY_MATERIAL_ID and the header pk under
     * KEY_CALC_DETAIL_ID; the context id ties the event to this run. The event built is always an
     * ASSCreateShortageDetailNewEvent.
     */
    private MRPEvent createEvent(Set<String> materialIds, String pk) {
        Boolean createByNewModel = (Boolean) ctx.getCfgValue(EnvCfgItem.ASS_CREATE_BY_NEW_MODEL);
    
        ASSCreateShortageDetailNewEvent event = new ASSCreateShortageDetailNewEvent();
        if (createByNewModel) {
            event = new ASSCreateShortageDetailNewEvent();
        }
        event.setMrpContextId(ctx.getMRPContextId());
    
        event.setParam(MultiThreadCacheKey.KEY_MATERIAL_ID, SerializationUtils.toJsonString(materialIds));
        event.setParam(MultiThreadCacheKey.KEY_CALC_DETAIL_ID, pk);
        return event;
    }

    private String createHead() {

        // 获取缺料时点数据字段
        String entity = "mrp_calcdetail";
        // ASS environments read dates from mrp_assdetail, all others from mrp_calcdetail, filtered
        // on this run's log number.
        if (ctx instanceof KDCloudASSEnv) {
            entity = "mrp_assdetail";
        }
        QFilter qf1 = new QFilter("caculatelog", "=", ctx.getRunLogNumber());
        // Entries whose require or supply org is 0 are left out, so their dates produce no
        // columns.
        QFilter qf2 = new QFilter("entryentity.requireorg","!=",0L);
        QFilter qf3 = new QFilter("entryentity.supplyorg","!=",0L);

        DataSet queried = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                "entryentity.demanddate demanddate,entryentity.supplydate supplydate",
                new QFilter[] {qf1,qf2,qf3}, null);
        // distinct drops repeated date pairs; the set below also merges a date that is both a
        // demand and a supply date.
        DataSet dataSet = queried.distinct();
        Set<Date> set = new HashSet<>(128);
        try (queried; dataSet) {
            for (Row row : dataSet) {
                if (row.getDate("demanddate")!=null){
                    set.add(row.getDate("demanddate"));
                }

                if (row.getDate("supplydate")!=null){
                    set.add(row.getDate("supplydate"));
                }

            }
        }

        List<Date> list = new ArrayList<>(set);

        // Ascending order makes the first and last elements the ends of the column range.
        list.sort(new Comparator<Date>() {
            @Override public int compare(Date o1, Date o2) {
                return o1.compareTo(o2);
            }
        });

        List<JSONObject> jsonList = new ArrayList<>(list.size());
        // With one date, a single column uses that date exactly as read; with no dates jsonList
        // stays empty and "[]" is saved and cached.
        if (list.size() == 1) {
            Date date = list.get(0);
            JSONObject json = new JSONObject();
            json.put("fieldname", DateUtils.formatDate(date));
            json.put("fielddate", date);
            jsonList.add(json);
        } else if (list.size() > 1) {
            Date beginDate = list.get(0);
            Date endDate = list.get(list.size() - 1);
            // Both ends are cut to midnight so the loop steps whole days inclusively, e.g. day 1
            // at 15:00 to day 3 at 09:00 gives columns for days 1, 2 and 3, including days with no
            // data.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(beginDate);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);

            Calendar endCalendar = Calendar.getInstance();
            endCalendar.setTime(endDate);
            endCalendar.set(Calendar.HOUR_OF_DAY, 0);
            endCalendar.set(Calendar.MINUTE, 0);
            endCalendar.set(Calendar.SECOND, 0);
            endCalendar.set(Calendar.MILLISECOND, 0);
            while (calendar.getTimeInMillis() <= endCalendar.getTimeInMillis()) {
                Date date = calendar.getTime();
                JSONObject json = new JSONObject();
                json.put("fieldname", DateUtils.formatDate(date));
                json.put("fielddate", date);
                jsonList.add(json);

                calendar.add(Calendar.DATE, 1);
            }
        }
        // Each element has fieldname (the formatted date) and fielddate (the Date itself).
        String jsonString = JSONObject.toJSONString(jsonList);
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("mrp_assshortagedetail");
        obj.set("runlog", this.ctx.getRunLog());
        obj.set("billno", this.ctx.getRunLogNumber());
        obj.set("billstatus", "C");
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("createtime", new Date());
        obj.set("fields_tag", jsonString);

        SaveServiceHelper.save(new DynamicObject[] {obj});

        // The same JSON that was saved in fields_tag is cached under cachekey for later readers in
        // this run.
        this.ctx.putCustomParams(cachekey, jsonString);

        // The pk is only available after save and is passed as a string into every event.
        return obj.getPkValue().toString();
    }
}
