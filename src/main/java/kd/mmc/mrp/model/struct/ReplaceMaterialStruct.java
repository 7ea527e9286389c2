/*
 * One material of a replace group: its requirement row, its priority in the group and the other
 * requirement rows that go with it (companion materials of the same priority), keyed by material id.
 */
package kd.mmc.mrp.model.struct;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.mmc.mrp.model.table.RequireRowData;

public class ReplaceMaterialStruct {

    private final Object material;
    private final Integer priority;
    private final RequireRowData requireRowData;
    private final Map<String, RequireRowData> repMaterials = new LinkedHashMap<>();

    public ReplaceMaterialStruct(Object material, Integer priority, RequireRowData requireRowData) {
        this.material = material;
        this.priority = priority;
        this.requireRowData = requireRowData;
    }

    public Object getMaterial() {
        return material;
    }

    public Integer getPriority() {
        return priority;
    }

    /** the requirement row of this material (the same instance on every call) */
    public RequireRowData getRequireRowData() {
        return requireRowData;
    }

    /** companion requirement rows by material id; live, the builder puts into it */
    public Map<String, RequireRowData> getRepMaterials() {
        return repMaterials;
    }
}
