/*
 * Stand-in for the planning app's inventory levels: the materials that have an inventory-level
 * record (entity msplan_invlevel: createorg, material) in the given orgs.
 */
package kd.mpscmm.msplan.business.inventory;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class InvLevel {

    private final Set<Long> materials = new LinkedHashSet<>();

    public InvLevel(Collection<Long> orgIds) {
        for (DynamicObject row : DataStore.query("msplan_invlevel", "material",
                new QFilter[]{new QFilter("createorg", "in", orgIds)})) {
            materials.add(row.getLong("material"));
        }
    }

    public Set<Long> getAllMaterials() {
        return materials;
    }
}
