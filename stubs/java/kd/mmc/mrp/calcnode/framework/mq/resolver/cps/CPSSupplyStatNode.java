/*
 * Stand-in for the calc node's kitting (CPS) supply node: the consumption bookkeeping of one
 * supply row. It knows how much of the supply kitting may use (max qty) and who consumed what:
 * demands expanded from a BOM or covered directly (4BOM), component demands of a work order (4Dep)
 * and work orders used as a supply (4DepSupply). Each consumption is kept under a key (the top
 * demand's row index as text) and a level key (the level and the usage path), with the demand row
 * that consumed. A consumption is pending until finish() commits it; dropPending() undoes it.
 */
package kd.mmc.mrp.calcnode.framework.mq.resolver.cps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import kd.mmc.mrp.model.table.RequireRowData;

public class CPSSupplyStatNode {

    static final int BOM = 0;
    static final int DEP = 1;
    static final int DEP_SUPPLY = 2;

    private final int supplyRowIdx;

    private BigDecimal maxQty = BigDecimal.ZERO;

    /** kind -> key -> level key -> qty (committed) */
    private final List<Map<String, Map<String, BigDecimal>>> consumed = new ArrayList<>(3);

    /** key -> level key -> demand row that consumed */
    private final Map<String, Map<String, RequireRowData>> requireDatas = new LinkedHashMap<>();

    /** {kind, key, levelKey, qty, demand row} not committed yet */
    private final List<Object[]> pending = new ArrayList<>();

    public CPSSupplyStatNode(int supplyRowIdx) {
        this.supplyRowIdx = supplyRowIdx;
        for (int i = 0; i < 3; i++) {
            consumed.add(new LinkedHashMap<>());
        }
    }

    public int getSupplyRowIdx() {
        return supplyRowIdx;
    }

    public BigDecimal getMaxQty() {
        return maxQty;
    }

    public void setMaxQty(BigDecimal maxQty) {
        this.maxQty = maxQty == null ? BigDecimal.ZERO : maxQty;
    }

    public BigDecimal getConsumeQty4BOM() {
        return sum(BOM);
    }

    public BigDecimal getConsumeQty4Dep() {
        return sum(DEP);
    }

    public BigDecimal getConsumeQty4DepSupply() {
        return sum(DEP_SUPPLY);
    }

    /** What kitting may still take: max qty less every consumption, pending ones included. */
    BigDecimal available() {
        BigDecimal left = maxQty.subtract(getConsumeQty4BOM()).subtract(getConsumeQty4Dep())
            .subtract(getConsumeQty4DepSupply());
        for (Object[] p : pending) {
            left = left.subtract((BigDecimal) p[3]);
        }
        return left;
    }

    /** Records (pending) that the demand of row reqRowIdx takes qty at level n along the usage path. */
    public void setConsumeQty4BOM(Integer reqRowIdx, int n, BigDecimal qty, String path, RequireRowData reqData) {
        consume(BOM, String.valueOf(reqRowIdx), n + path, qty, reqData);
    }

    void consume(int kind, String key, String levelKey, BigDecimal qty, RequireRowData reqData) {
        pending.add(new Object[]{kind, key, levelKey, qty, reqData});
    }

    /** Commits the pending consumptions. */
    public void finish() {
        for (Object[] p : pending) {
            consumed.get((Integer) p[0]).computeIfAbsent((String) p[1], k -> new LinkedHashMap<>())
                .merge((String) p[2], (BigDecimal) p[3], BigDecimal::add);
            if (p[4] != null) {
                requireDatas.computeIfAbsent((String) p[1], k -> new LinkedHashMap<>())
                    .put((String) p[2], (RequireRowData) p[4]);
            }
        }
        pending.clear();
    }

    /** Drops the pending consumptions. */
    void dropPending() {
        pending.clear();
    }

    public void visitConsume4BOMs(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumed.get(BOM).forEach(visitor);
    }

    public void visitConsume4Deps(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumed.get(DEP).forEach(visitor);
    }

    public void visitConsumeQty4DepSupplys(BiConsumer<String, Map<String, BigDecimal>> visitor) {
        consumed.get(DEP_SUPPLY).forEach(visitor);
    }

    /** The demand row that consumed under the key along the level key, or null. */
    public RequireRowData getRequireData(String key, String levelKey) {
        Map<String, RequireRowData> byLevel = requireDatas.get(key);
        return byLevel == null ? null : byLevel.get(levelKey);
    }

    private BigDecimal sum(int kind) {
        BigDecimal total = BigDecimal.ZERO;
        for (Map<String, BigDecimal> levels : consumed.get(kind).values()) {
            for (BigDecimal q : levels.values()) {
                total = total.add(q);
            }
        }
        return total;
    }

    @Override
    public String toString() {
        return "supply#" + supplyRowIdx + "{max=" + maxQty + ", bom=" + getConsumeQty4BOM() + ", dep="
            + getConsumeQty4Dep() + ", depSupply=" + getConsumeQty4DepSupply() + ", pending=" + pending.size() + "}";
    }
}
