/*
 * Writes the balance details of an allocation balance to the run's cache: the context's
 * requirement-supply mappings as rows [requirement bill entity, requirement entry id, supply bill
 * entity, supply entry id, qty], a JSON array under the sub-map "allocdetail-" + material id with
 * the event id as sub key.
 */
package kd.mmc.mrp.controlnode.framework.step.allocat;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.table.CalcBalanceDetails.Mapping;

public class AllocSaveDetailsToCache {

    public static final String KEY_PREFIX = "allocdetail-";

    public void saveDetails(IMRPEnvProvider ctx, String materialId, String eventId) {
        List<Object[]> rows = new ArrayList<>();
        for (Mapping m : ctx.calcBalanceDetails().getMappings()) {
            rows.add(new Object[] {m.getRequire().getValue(RequireField.BILL_ENTITY.getName()),
                m.getRequire().getValue(RequireField.BILLENTRYID.getName()),
                m.getSupply().getValue(SupplyField.BILL_ENTITY.getName()),
                m.getSupply().getValue(SupplyField.BILLENTRYID.getName()), m.getQty()});
        }
        MRPCacheManager.getInst().putSubData(ctx, KEY_PREFIX + materialId, eventId, JSON.toJSONString(rows));
    }
}
