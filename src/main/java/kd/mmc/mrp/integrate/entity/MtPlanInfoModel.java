/*
 * Material plan information of the run: the materials enabled by the plan at load time, the
 * materials enabled now, and each material's plan info (material id -> info map; the value is null
 * when no info was found).
 */
package kd.mmc.mrp.integrate.entity;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class MtPlanInfoModel {

    private final Set<String> oriEnabledMaterialIds = new LinkedHashSet<>();
    private Set<String> enabledMaterialIds = new LinkedHashSet<>();
    private final Map<String, Map<String, Object>> materialPlanInfos = new HashMap<>();

    /** material ids the plan enabled at load time; live, the loader fills it */
    public Set<String> getOriEnabledMaterialIds() {
        return oriEnabledMaterialIds;
    }

    /** material ids enabled now; live */
    public Set<String> getEnabledMaterialIds() {
        return enabledMaterialIds;
    }

    public void setEnabledMaterialIds(Set<String> ids) {
        this.enabledMaterialIds = ids;
    }

    /** material id -> plan info (null when not found); live */
    public Map<String, Map<String, Object>> getMaterialPlanInfos() {
        return materialPlanInfos;
    }
}
