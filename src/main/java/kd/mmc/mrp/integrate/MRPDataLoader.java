/*
 * Loads the data of a run into its environment (MRPMRunStart calls it once the log is running).
 *
 * Requirement and supply data: each data source the plan enables (PlanModel enabled requires and
 * supplys) is queried through DataSourceUtil, i.e. its source bill with the fields its bill-field
 * transfer maps. A model column "entryentity.f" fills the table column "ENTRYENTITY.F" (the
 * DefaultField keys); other columns are dropped. BILL_ENTITY is the source bill unless the model
 * maps it, __MODEL_NUMBER__ the data source's number. Rows
 * without a material, and rows of another org than the plan's (requirement: production org, else
 * supply org, against the require orgs; supply: supply org against the supply orgs), are skipped.
 * Each load of a data source gets an event id, and the run's cache receives what the steps and
 * calc nodes read back:
 *   <data source id>                         -> event id of its load
 *   getSeparateKey(eventId, dataSourceId)    -> JSON array of the material ids it loaded
 *   getQueryModelRowCountKey(dataSourceId)   -> rows loaded; getQueryModelTimeCostKey: minutes
 *   sub-map "require-"/"supply-" + material, sub key getDataKey(dataSourceId, eventId, "")
 *                                            -> JSON array of the material's rows (table column order)
 *   getMaterialKey4Require/4Supply(ctxId, material) -> JSON array of those data keys
 *   getRequireMaterialKey(ctxId)             -> JSON array of the materials with requirements
 *   hash getSummarizeKey(ctxId) in the run's store -> material id -> rows loaded (all sources)
 *   getMaterialTableKey(ctxId)               -> JSON array of the enabled material ids
 *
 * BOM structure: the manufacturing BOMs (pdm_mftbom) of the plan's require orgs for the materials
 * of the data, then for their child materials, level by level; one BOMStructDataTable row per BOM
 * entry, the replace type taken from the entry's replace plan. The materials with requirements go
 * into the table's getRequireMaterials().
 *
 * Materials: those with a material plan (mpdm_materialplan) in the require orgs are the ones the
 * plan enables; of them, the materials of the data are enabled for the run and their plan info
 * is loaded.
 *
 * Inventory levels: when the run calculates by inventory level (INV_LEVEL_CALC), the inventory
 * levels of the require orgs go into the InventoryModel.
 */
package kd.mmc.mrp.integrate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mrp.framework.IMRPEnvProvider;
import kd.mmc.mrp.framework.cache.MRPCacheManager;
import kd.mmc.mrp.framework.consts.MRPRuntimeConsts;
import kd.mmc.mrp.integrate.entity.InventoryModel;
import kd.mmc.mrp.integrate.entity.MtPlanInfoModel;
import kd.mmc.mrp.integrate.entity.PlanModel;
import kd.mmc.mrp.integrate.entity.RequireDataModel;
import kd.mmc.mrp.model.enums.DefaultField.BOMField;
import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.enums.DefaultField.SupplyField;
import kd.mmc.mrp.model.enums.EnvCfgItem;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.res.BOMStructDataTable;
import kd.mmc.mrp.utils.DataSourceUtil;
import kd.mmc.mrp.utils.MRPUtil;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class MRPDataLoader {

    private static final String BOM_SELECT = "id,createorg,materialid,entry.entrymaterialid,entry.entryqtytype,"
        + "entry.entryqtynumerator,entry.entryqtydenominator,entry.entryfixscrap,entry.entryscraprate,"
        + "entry.entryiskeypart,entry.entryreplaceplan,entry.entryreplacepriority,entry.entryisreplaceplanmm,"
        + "entry.entryreplaceplan.replacetype";

    /** BOM table columns in the order of BOM_SELECT */
    private static final BOMField[] BOM_COLS = {BOMField.BOMID, BOMField.ORG, BOMField.MATERIAL,
        BOMField.ENTRYMATERIAL, BOMField.ENTRYQTYTYPE, BOMField.ENTRYQTYNUMERATOR, BOMField.ENTRYQTYDENOMINATOR,
        BOMField.ENTRYFIXSCRAP, BOMField.ENTRYSCRAPRATE, BOMField.ENTRYISKEYPART, BOMField.REPLACEPLAN,
        BOMField.REPLACEPRIORITY, BOMField.ISREPLACEPLANMM, BOMField.REPLACETYPE};

    private final IMRPEnvProvider ctx;

    private int requireRows;

    private int supplyRows;

    public MRPDataLoader(IMRPEnvProvider ctx) {
        this.ctx = ctx;
    }

    /** Loads the tables, the cache and the BOM structure; returns the rows of the three tables. */
    public int load() {
        PlanModel plan = ctx.getService(PlanModel.class);
        Set<String> requireOrgs = plan.getRequirorgs();
        Set<String> dataMaterials = new LinkedHashSet<>();
        Set<String> requireMaterials = new LinkedHashSet<>();
        for (String id : new TreeSet<>(plan.getEnabledRequires())) {
            requireRows += loadSource(id, true, requireOrgs, requireMaterials);
        }
        dataMaterials.addAll(requireMaterials);
        for (String id : new TreeSet<>(plan.getEnabledSupplys())) {
            supplyRows += loadSource(id, false, plan.getSupplyorgs(), dataMaterials);
        }
        putData(MRPRuntimeConsts.getRequireMaterialKey(ctx.getMRPContextId()), JSON.toJSONString(requireMaterials));

        BOMStructDataTable bom = ctx.bomDatas();
        loadBOM(bom, requireOrgs, dataMaterials);
        bom.getRequireMaterials().addAll(requireMaterials);
        for (Set<String> level : bom.getLLC()) {
            dataMaterials.addAll(level);
        }
        enableMaterials(requireOrgs, dataMaterials);
        if (Boolean.TRUE.equals(ctx.getCfgValue(EnvCfgItem.INV_LEVEL_CALC))) {
            ctx.getService(InventoryModel.class).setInvLevel(new InvLevel(MRPUtil.setStringParseLong(requireOrgs)));
        }
        return requireRows + supplyRows + bom.size();
    }

    public int getRequireRows() {
        return requireRows;
    }

    public int getSupplyRows() {
        return supplyRows;
    }

    /** Loads one data source into its table and the cache; adds its materials; returns its rows. */
    private int loadSource(String dataSourceId, boolean isRequire, Set<String> orgs, Set<String> materials) {
        long start = System.currentTimeMillis();
        DataTable table = isRequire ? ctx.requireDatas() : ctx.supplyDatas();
        String materialCol = isRequire ? RequireField.MATERIAL.getName() : SupplyField.MATERIAL.getName();
        String[] orgCols = isRequire
            ? new String[] {RequireField.PRODUCTIONORGUNIT.getName(), RequireField.SUPPLYORGUNIT.getName()}
            : new String[] {SupplyField.SUPPLYORGUNIT.getName()};
        Map<String, Integer> colIdx = table.getColIdx();
        // material id -> its rows as the table holds them
        Map<String, List<Object[]>> byMaterial = new LinkedHashMap<>();
        int count = 0;
        for (Object[] values : readSource(dataSourceId, null, colIdx, isRequire)) {
            String material = idText(values[colIdx.get(materialCol)]);
            if (material == null || !isOfOrgs(values, colIdx, orgCols, orgs)) {
                continue;
            }
            int rowIdx = table.addRow(values);
            byMaterial.computeIfAbsent(material, k -> new ArrayList<>()).add(table.getSrcDatas().getDatas().get(rowIdx));
            count++;
        }
        String eventId = UUID.randomUUID().toString();
        cacheRows(ctx, dataSourceId, eventId, isRequire, byMaterial);
        materials.addAll(byMaterial.keySet());
        putData(dataSourceId, eventId);
        putData(MRPRuntimeConsts.getQueryModelRowCountKey(dataSourceId), String.valueOf(count));
        putData(MRPRuntimeConsts.getQueryModelTimeCostKey(dataSourceId),
            String.valueOf((System.currentTimeMillis() - start) / 60000.0));
        return count;
    }

    /**
     * The rows of a data source, restricted by the filter if one is given, in the column order of
     * the table (colIdx), with BILL_ENTITY and __MODEL_NUMBER__ filled as described above.
     */
    public static List<Object[]> readSource(String dataSourceId, QFilter filter, Map<String, Integer> colIdx,
        boolean isRequire) {
        FetchDataQueryModule module = DataSourceUtil.getQueryModuleByModelFilter(Long.valueOf(dataSourceId), filter);
        DynamicObject source = QueryServiceHelper.queryOne("mrp_resource_dataconfig", "number",
            new QFilter[] {new QFilter("id", "=", Long.valueOf(dataSourceId))});
        String billEntityCol = isRequire ? RequireField.BILL_ENTITY.getName() : SupplyField.BILL_ENTITY.getName();
        List<Object[]> rows = new ArrayList<>();
        try (DataSet ds = DataSourceUtil.getDataSetByModel(module, QueryServiceHelper.queryDataSet(
            MRPDataLoader.class.getSimpleName(), module.getMt(), module.getOql(), module.getqFilters(), null))) {
            Field[] fields = ds.getRowMeta().getFields();
            for (Row row : ds) {
                Object[] values = new Object[colIdx.size()];
                for (int i = 0; i < fields.length; i++) {
                    Integer idx = colIdx.get(fields[i].getName().toUpperCase());
                    if (idx != null) {
                        values[idx] = row.get(i);
                    }
                }
                if (values[colIdx.get(billEntityCol)] == null) {
                    values[colIdx.get(billEntityCol)] = module.getMt();
                }
                values[colIdx.get(CommonField.__MODEL_NUMBER__.name())] = source.getString("number");
                rows.add(values);
            }
        }
        return rows;
    }

    /**
     * Puts the rows of one load of a data source (event id) into the run's cache by material, in
     * the layout described above: the material's rows under its data key, its list of data keys,
     * its count in the summarize hash, and the loaded material ids under the separate key.
     */
    public static synchronized void cacheRows(IMRPEnvProvider ctx, String dataSourceId, String eventId,
        boolean isRequire, Map<String, List<Object[]>> byMaterial) {
        MRPCacheManager cache = MRPCacheManager.getInst();
        String ctxId = ctx.getMRPContextId();
        String dataKey = MRPRuntimeConsts.getDataKey(dataSourceId, eventId, "");
        String prefix = isRequire ? "require-" : "supply-";
        String summarizeKey = MRPRuntimeConsts.getSummarizeKey(ctxId);
        Map<String, Integer> counts = MRPCacheManager.getDStore(ctxId).mapGetAll(summarizeKey);
        for (Map.Entry<String, List<Object[]>> e : byMaterial.entrySet()) {
            String material = e.getKey();
            cache.putSubData(ctx, prefix + material, dataKey, JSON.toJSONString(e.getValue()));
            String key = isRequire ? MRPRuntimeConsts.getMaterialKey4Require(ctxId, material)
                : MRPRuntimeConsts.getMaterialKey4Supply(ctxId, material);
            String old = cache.getData(ctx, key);
            List<String> dataKeys = old == null ? new ArrayList<>() : JSON.parseArray(old, String.class);
            dataKeys.add(dataKey);
            cache.putData(ctx, key, JSON.toJSONString(dataKeys));
            counts.merge(material, e.getValue().size(), Integer::sum);
        }
        MRPCacheManager.getDStore(ctxId).mapMSet(summarizeKey, counts);
        cache.putData(ctx, MRPRuntimeConsts.getSeparateKey(eventId, dataSourceId), JSON.toJSONString(byMaterial.keySet()));
    }

    /** true when the row's first org column that has a value is one of the orgs (or none has a value) */
    private static boolean isOfOrgs(Object[] values, Map<String, Integer> colIdx, String[] orgCols, Set<String> orgs) {
        for (String col : orgCols) {
            String org = idText(values[colIdx.get(col)]);
            if (org != null) {
                return orgs.contains(org);
            }
        }
        return true;
    }

    /** Adds the BOM entries of the materials and, level by level, of their children. */
    private void loadBOM(BOMStructDataTable bom, Set<String> orgs, Set<String> materials) {
        Set<Long> orgIds = MRPUtil.setStringParseLong(orgs);
        Set<Long> done = new LinkedHashSet<>();
        Set<Long> next = MRPUtil.setStringParseLong(materials);
        while (!next.isEmpty()) {
            done.addAll(next);
            Set<Long> children = new LinkedHashSet<>();
            QFilter filter = new QFilter("materialid", "in", next).and(new QFilter("createorg", "in", orgIds));
            try (DataSet ds = QueryServiceHelper.queryDataSet(getClass().getSimpleName(), "pdm_mftbom", BOM_SELECT,
                new QFilter[] {filter}, "id")) {
                Map<String, Integer> colIdx = bom.getColIdx();
                for (Row row : ds) {
                    if (row.get(3) == null || row.getLong(3) == 0L) {
                        continue;
                    }
                    Object[] values = new Object[colIdx.size()];
                    for (int i = 0; i < BOM_COLS.length; i++) {
                        values[colIdx.get(BOM_COLS[i].getName())] = row.get(i);
                    }
                    bom.addRow(values);
                    children.add(row.getLong(3));
                }
            }
            children.removeAll(done);
            next = children;
        }
    }

    /** Marks the plan's materials (those with a material plan) of the data enabled and loads their plan info. */
    private void enableMaterials(Set<String> orgs, Set<String> dataMaterials) {
        MtPlanInfoModel infoModel = ctx.getService(MtPlanInfoModel.class);
        for (DynamicObject row : QueryServiceHelper.query("mpdm_materialplan", "masterid",
            new QFilter[] {new QFilter("createorg", "in", MRPUtil.setStringParseLong(orgs))})) {
            infoModel.getOriEnabledMaterialIds().add(row.getString("masterid"));
        }
        Set<String> enabled = new LinkedHashSet<>(dataMaterials);
        enabled.retainAll(infoModel.getOriEnabledMaterialIds());
        ctx.getService(RequireDataModel.class).initMaterialPlanInfos(false, enabled);
        infoModel.getEnabledMaterialIds().addAll(enabled);
        putData(MRPRuntimeConsts.getMaterialTableKey(ctx.getMRPContextId()), JSON.toJSONString(enabled));
    }

    private void putData(String key, String value) {
        MRPCacheManager.getInst().putData(ctx, key, value);
    }

    /** the id as text; null for an empty value or 0 */
    private static String idText(Object v) {
        if (v == null) {
            return null;
        }
        String s = String.valueOf(v).trim();
        return s.isEmpty() || "0".equals(s) ? null : s;
    }
}
