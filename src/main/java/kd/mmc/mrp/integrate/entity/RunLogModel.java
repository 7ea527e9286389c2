/*
 * The run log's data: saves the detail rows the run calculated into a detail form.
 */
package kd.mmc.mrp.integrate.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;

public class RunLogModel {

    /**
     * Run-cache hash of the calculated detail rows: any sub key (e.g. material and event id), value a
     * JSON array of row objects (field -> value).
     */
    public static final String CALC_DETAILS_KEY = "calc_details";

    private final IMRPEnvProvider ctx;

    public RunLogModel(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /**
     * Saves the run's calculated detail rows as entries (entryentity) of one new record of the form,
     * with caculatelog = run log number and runtype = type. Returns the number of rows saved (0 saves
     * nothing).
     */
    public int saveCalcDetails(String formId, String type) {
        Map<String, String> cached = MRPCacheManager.getInst().getSubDataMap(ctx, CALC_DETAILS_KEY);
        if (cached.isEmpty()) {
            return 0;
        }
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject(formId);
        head.set("caculatelog", ctx.getRunLogNumber());
        head.set("runtype", type);
        head.set("createtime", new Date());
        DynamicObjectCollection entries = head.getDynamicObjectCollection("entryentity");
        int count = 0;
        for (String json : new TreeMap<>(cached).values()) {
            JSONArray rows = JSON.parseArray(json);
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                DynamicObject entry = entries.addNew();
                for (Map.Entry<String, Object> e : row.entrySet()) {
                    entry.set(e.getKey(), e.getValue());
                }
                count++;
            }
        }
        if (count > 0) {
            SaveServiceHelper.save(new DynamicObject[] {head});
        }
        return count;
    }
}
