/*
 * Stand-in for the calc node's data balance (net demand) of an MRPDataBalanceEvent: a material
 * (KEY_MATERIAL_ID), a replace group (KEY_MATERIAL_ID_BY_GROUP) or all materials of a low-level
 * code (KEY_LLC only; one past the last code: the required materials that no code holds). Per
 * material the requirements, in date order, take the supplies' total qty; each requirement gives
 * one balance detail, a material left short gives dependent demand to each of its BOM children,
 * and the bill numbers of the short requirements (the sources of the plan orders to
 * post-process) go into the run's cache hash getJumpSourceNoKey under the material id. The
 * answer carries REQUIRE_COUNT, SUPPLY_COUNT, DETAIL_COUNT and DEPENDENT_COUNT.
 */
package kd.mmc.mrp.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.framework.mq.event.MRPEvent;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.MultiThreadCacheKey;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.model.table.res.RequirementDataTable;
import kd.mmc.mrp.model.table.res.SupplymentDataTable;
import kd.mmc.mrp.utils.MRPUtil;

final class MRPDataBalanceHandler {

    private MRPDataBalanceHandler() {
    }

    static Map<String, Integer> handle(IMRPEnvProvider ctx, MRPEvent event) {
        RequirementDataTable requires = ctx.requireDatas();
        SupplymentDataTable supplies = ctx.supplyDatas();
        BOMStructDataTable bom = ctx.bomDatas();
        int requireCount = 0;
        int supplyCount = 0;
        int detailCount = 0;
        int dependentCount = 0;
        for (String m : materials(ctx, event)) {
            List<Integer> reqRows = requires.getMaterialRows(m);
            List<Integer> supRows = supplies.getMaterialRows(m);
            requireCount += reqRows.size();
            supplyCount += supRows.size();
            BigDecimal left = BigDecimal.ZERO;
            for (Integer i : supRows) {
                left = left.add(MRPUtil.convert(supplies.getValue(SupplyField.QTY.getName(), i), BigDecimal.ZERO));
            }
            reqRows.sort(Comparator.comparingLong(
                i -> MRPUtil.convert(requires.getValue(RequireField.DATE.getName(), i), 0L)));
            List<String> shortNumbers = new ArrayList<>();
            for (Integer i : reqRows) {
                BigDecimal need = MRPUtil.convert(requires.getValue(RequireField.QTY.getName(), i), BigDecimal.ZERO);
                BigDecimal covered = need.min(left.max(BigDecimal.ZERO));
                left = left.subtract(covered);
                detailCount++;
                if (need.compareTo(covered) > 0) {
                    shortNumbers.add(String.valueOf(requires.getValue(RequireField.BILLNUMBER.getName(), i)));
                }
            }
            if (!shortNumbers.isEmpty()) {
                dependentCount += bom.getCol(BOMField.MATERIAL.getName()).get(Long.valueOf(m)).size();
                MRPCacheManager.getInst().putSubData(ctx, MRPRuntimeConsts.getJumpSourceNoKey(ctx.getMRPContextId()),
                    m, JSON.toJSONString(shortNumbers));
            }
        }
        Map<String, Integer> counts = new HashMap<>();
        counts.put("REQUIRE_COUNT", requireCount);
        counts.put("SUPPLY_COUNT", supplyCount);
        counts.put("DETAIL_COUNT", detailCount);
        counts.put("DEPENDENT_COUNT", dependentCount);
        return counts;
    }

    private static Set<String> materials(IMRPEnvProvider ctx, MRPEvent event) {
        Object group = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID_BY_GROUP);
        if (group != null) {
            return new LinkedHashSet<>(JSON.parseArray(group.toString(), String.class));
        }
        Object material = event.getParam(MultiThreadCacheKey.KEY_MATERIAL_ID);
        if (material != null) {
            return new LinkedHashSet<>(List.of(material.toString()));
        }
        int llc = ((Number) event.getParam(MultiThreadCacheKey.KEY_LLC)).intValue();
        List<Set<String>> levels = ctx.bomDatas().getLLC();
        if (llc < levels.size()) {
            return levels.get(llc);
        }
        Set<String> rest = new LinkedHashSet<>(ctx.bomDatas().getRequireMaterials());
        levels.forEach(rest::removeAll);
        return rest;
    }
}
