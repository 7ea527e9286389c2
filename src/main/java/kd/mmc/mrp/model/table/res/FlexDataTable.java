/*
 * The auxiliary property (flex) values of a run: the distinct MATERIALFLEXPROPS values its
 * requirement and supply rows carry, gathered by loadFlexValues.
 */
package kd.mmc.mrp.model.table.res;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;

public class FlexDataTable {

    private final RequirementDataTable requireTbl;
    private final SupplymentDataTable supplyTbl;
    private final Set<Object> flexValues = new LinkedHashSet<>();

    public FlexDataTable(RequirementDataTable requireTbl, SupplymentDataTable supplyTbl) {
        this.requireTbl = requireTbl;
        this.supplyTbl = supplyTbl;
    }

    /** Gathers the flex values of the rows as they stand now. */
    public synchronized void loadFlexValues() {
        flexValues.clear();
        for (int i = 0; i < requireTbl.size(); i++) {
            add(requireTbl.getValue(RequireField.MATERIALFLEXPROPS.getName(), i));
        }
        for (int i = 0; i < supplyTbl.size(); i++) {
            add(supplyTbl.getValue(SupplyField.MATERIALFLEXPROPS.getName(), i));
        }
    }

    private void add(Object v) {
        if (v != null && !"0".equals(v.toString())) {
            flexValues.add(v);
        }
    }
}
