/*
 * Reads the run's data sources (mrp_resource_dataconfig). A data source names a bill field
 * transfer (billfieldtransfer): the source bill it reads (srcbill) and, in its entry rows, which
 * source field (srcfield, e.g. "billentry.material") or fixed value (constvalue) fills which model
 * field (tarfield, e.g. "material", the model column "entryentity.material"). The query module
 * selects the source fields of the source bill; the data set by model gives its rows under the
 * model columns.
 */
package kd.mmc.mrp.utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.datafetch.model.FetchDataQueryModule;

public class DataSourceUtil {

    private static final String MODEL_PREFIX = "entryentity.";

    private DataSourceUtil() {
    }

    /**
     * The query of the data source: its source bill, the source fields of its field transfer and
     * the filter (none when null).
     */
    public static FetchDataQueryModule getQueryModuleByModelFilter(Long dataSourceId, QFilter filter) {
        DynamicObject source = BusinessDataServiceHelper.loadSingle(dataSourceId, "mrp_resource_dataconfig");
        DynamicObject transfer = source == null ? null : source.getDynamicObject("billfieldtransfer");
        if (transfer == null) {
            throw new IllegalArgumentException("data source " + dataSourceId + " has no bill field transfer");
        }
        Map<String, String> fieldMap = new LinkedHashMap<>();
        Map<String, Object> constValues = new LinkedHashMap<>();
        Set<String> srcFields = new LinkedHashSet<>();
        for (DynamicObject row : transfer.getDynamicObjectCollection("entryentity")) {
            String modelField = MODEL_PREFIX + row.getString("tarfield");
            String srcField = row.getString("srcfield");
            if (srcField == null || srcField.trim().isEmpty()) {
                constValues.put(modelField, row.get("constvalue"));
            } else {
                fieldMap.put(modelField, srcField.trim());
                srcFields.add(srcField.trim());
            }
        }
        QFilter[] filters = filter == null ? new QFilter[0] : new QFilter[]{filter};
        return new FetchDataQueryModule(transfer.getString("srcbill"), String.join(",", srcFields), filters,
            fieldMap, constValues);
    }

    /** The rows of the raw query under the model columns of the module, fixed values included. */
    public static DataSet getDataSetByModel(FetchDataQueryModule module, DataSet raw) {
        Field[] rawFields = raw.getRowMeta().getFields();
        List<Field> fields = new ArrayList<>();
        List<Integer> from = new ArrayList<>();
        for (Map.Entry<String, String> e : module.getFieldMap().entrySet()) {
            int idx = raw.getRowMeta().getFieldIndex(e.getValue());
            fields.add(new Field(e.getKey(), rawFields[idx].getDataType()));
            from.add(idx);
        }
        for (Map.Entry<String, Object> e : module.getConstValues().entrySet()) {
            fields.add(new Field(e.getKey(), DataType.of(e.getValue())));
        }
        List<Object[]> rows = new ArrayList<>();
        for (Row row : raw) {
            Object[] values = new Object[fields.size()];
            int i = 0;
            for (Integer idx : from) {
                values[i++] = row.get(idx);
            }
            for (Object v : module.getConstValues().values()) {
                values[i++] = v;
            }
            rows.add(values);
        }
        raw.close();
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), rows);
    }
}
