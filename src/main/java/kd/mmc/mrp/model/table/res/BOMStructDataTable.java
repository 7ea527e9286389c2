/*
 * The run's BOM structure: one row per BOM entry (BOMID, parent MATERIAL, child ENTRYMATERIAL, the
 * child's quantities and its replace plan), looked up per parent material. From the rows it derives
 * the low-level codes (a material that is nobody's child has code 0, a child has the largest code of
 * its parents plus 1) and the replace groups (the child materials of entries sharing a replace plan,
 * joined where they share a material). It also holds the ids of the materials that carry demand in
 * the run (getRequireMaterials, filled by the loader).
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.table.DataTable;

public class BOMStructDataTable extends DataTable {

    /** REPLACETYPE value of an independent replacement; anything else is dependent */
    private static final String REPLACE_INDEPENDENT = "B";

    private final Set<String> requireMaterials = new LinkedHashSet<>();
    private final Set<String> sentMaterials = new HashSet<>();
    private List<Set<String>> llc;
    private Map<String, Set<String>> groups;
    private Set<String> mainMaterials;
    private Set<String> independentMaterials;
    private int derivedVersion = -1;

    public BOMStructDataTable() {
        super(columns(), BOMField.MATERIAL.getName());
    }

    private static Map<String, Class<?>> columns() {
        Map<String, Class<?>> cols = new LinkedHashMap<>();
        for (BOMField f : BOMField.values()) {
            cols.put(f.getName(), f.getType());
        }
        return cols;
    }

    /** material ids per low-level code (list index = code); no element is null */
    public synchronized List<Set<String>> getLLC() {
        derive();
        return llc;
    }

    /** ids of the materials with demand in this run; the live set */
    public Set<String> getRequireMaterials() {
        return requireMaterials;
    }

    /** rows of the BOM's entries (rows with a child material); empty when none */
    public List<Integer> getEntryRows(String bomId) {
        Object key = bomId;
        try {
            key = Long.valueOf(bomId);
        } catch (NumberFormatException e) {
            // a non-numeric id is looked up as text
        }
        List<Integer> rows = getCol(BOMField.BOMID.getName()).get(key);
        rows.removeIf(idx -> getValue(BOMField.ENTRYMATERIAL.getName(), idx) == null);
        return rows;
    }

    public synchronized boolean isInReplaceGroup(String materialId) {
        derive();
        return groups.containsKey(materialId);
    }

    public synchronized boolean isSendedByReplaceGroup(String materialId) {
        return sentMaterials.contains(materialId);
    }

    /** the material ids of the material's replace group, now tagged as sent; null when it has no group */
    public synchronized Set<String> getReplaceGroupAndTagSended(String materialId) {
        derive();
        Set<String> group = groups.get(materialId);
        if (group == null) {
            return null;
        }
        sentMaterials.addAll(group);
        return new LinkedHashSet<>(group);
    }

    /** whether the material's replace group depends on its BOM entries (not marked independent) */
    public synchronized boolean isDependReplaceGroup(String materialId) {
        derive();
        Set<String> group = groups.get(materialId);
        return group != null && !independentMaterials.containsAll(group);
    }

    /** whether the group contains the main (benchmark) material of a replace plan */
    public synchronized boolean isBenchMarkMaterialReplaceGroup(Set<String> groupMaterialIds) {
        derive();
        if (groupMaterialIds == null) {
            return false;
        }
        for (String m : groupMaterialIds) {
            if (mainMaterials.contains(m)) {
                return true;
            }
        }
        return false;
    }

    /** recomputes low-level codes and replace groups when the rows changed */
    private void derive() {
        int version = dataVersion();
        if (version == derivedVersion) {
            return;
        }
        deriveLLC();
        deriveGroups();
        derivedVersion = version;
    }

    private String text(String col, int idx) {
        Object v = getValue(col, idx);
        return v == null ? null : String.valueOf(v);
    }

    private void deriveLLC() {
        Map<String, Set<String>> children = new LinkedHashMap<>();
        Map<String, Integer> parentCount = new HashMap<>();
        for (int i = 0; i < size(); i++) {
            String parent = text(BOMField.MATERIAL.getName(), i);
            String child = text(BOMField.ENTRYMATERIAL.getName(), i);
            if (parent != null) {
                children.computeIfAbsent(parent, k -> new LinkedHashSet<>());
            }
            if (child != null) {
                children.computeIfAbsent(child, k -> new LinkedHashSet<>());
                parentCount.putIfAbsent(child, 0);
            }
            if (parent != null && child != null && !parent.equals(child) && children.get(parent).add(child)) {
                parentCount.merge(child, 1, Integer::sum);
            }
        }
        // longest path from a top material: a child gets its code once all its parents have theirs;
        // on a cycle the first waiting material goes on as if its pending parents were absent
        Map<String, Integer> level = new HashMap<>();
        Map<String, Integer> found = new HashMap<>();
        Map<String, Integer> left = new HashMap<>(parentCount);
        Deque<String> ready = new ArrayDeque<>();
        for (String m : children.keySet()) {
            if (parentCount.getOrDefault(m, 0) == 0) {
                level.put(m, 0);
                ready.add(m);
            }
        }
        while (level.size() < children.size()) {
            while (!ready.isEmpty()) {
                String m = ready.poll();
                for (String c : children.get(m)) {
                    found.merge(c, level.get(m) + 1, Math::max);
                    if (!level.containsKey(c) && left.merge(c, -1, Integer::sum) == 0) {
                        level.put(c, found.get(c));
                        ready.add(c);
                    }
                }
            }
            for (String m : children.keySet()) {
                if (!level.containsKey(m)) {
                    level.put(m, found.getOrDefault(m, 0));
                    ready.add(m);
                    break;
                }
            }
        }
        int max = level.values().stream().max(Integer::compare).orElse(-1);
        List<Set<String>> list = new ArrayList<>(max + 1);
        for (int i = 0; i <= max; i++) {
            list.add(new LinkedHashSet<>());
        }
        for (String m : children.keySet()) {
            list.get(level.get(m)).add(m);
        }
        for (int i = 0; i < list.size(); i++) {
            list.set(i, Collections.unmodifiableSet(list.get(i)));
        }
        llc = Collections.unmodifiableList(list);
    }

    private void deriveGroups() {
        Map<String, Set<String>> planMaterials = new LinkedHashMap<>();
        mainMaterials = new HashSet<>();
        independentMaterials = new HashSet<>();
        for (int i = 0; i < size(); i++) {
            String plan = text(BOMField.REPLACEPLAN.getName(), i);
            String child = text(BOMField.ENTRYMATERIAL.getName(), i);
            if (plan == null || "0".equals(plan) || child == null) {
                continue;
            }
            planMaterials.computeIfAbsent(plan, k -> new LinkedHashSet<>()).add(child);
            if (Boolean.TRUE.equals(getValue(BOMField.ISREPLACEPLANMM.getName(), i))) {
                mainMaterials.add(child);
            }
            if (REPLACE_INDEPENDENT.equals(getValue(BOMField.REPLACETYPE.getName(), i))) {
                independentMaterials.add(child);
            }
        }
        // join plans that share a material into one group
        groups = new HashMap<>();
        for (Set<String> materials : planMaterials.values()) {
            Set<String> group = new LinkedHashSet<>(materials);
            for (String m : materials) {
                Set<String> other = groups.get(m);
                if (other != null && other != group) {
                    group.addAll(other);
                }
            }
            for (String m : group) {
                groups.put(m, group);
            }
        }
    }
}
