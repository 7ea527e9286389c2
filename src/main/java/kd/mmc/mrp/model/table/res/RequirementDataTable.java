/*
 * The run's requirement (demand) table. Its columns are every RequireField (key getName()) and
 * CommonField (key name()); rows are looked up per material by the MATERIAL column.
 */
package kd.mmc.mrp.model.table.res;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.mmc.mrp.model.enums.DefaultField.CommonField;
import kd.mmc.mrp.model.enums.DefaultField.RequireField;
import kd.mmc.mrp.model.table.DataTable;
import kd.mmc.mrp.model.table.RequireRowData;
import kd.mmc.mrp.model.table.RowData;

public class RequirementDataTable extends DataTable {

    public RequirementDataTable() {
        super(columns(), RequireField.MATERIAL.getName());
    }

    private static Map<String, Class<?>> columns() {
        Map<String, Class<?>> cols = new LinkedHashMap<>();
        for (RequireField f : RequireField.values()) {
            cols.put(f.getName(), f.getType());
        }
        for (CommonField f : CommonField.values()) {
            cols.put(f.name(), f.getType());
        }
        return cols;
    }

    /** live view of the row: its updates go to the table */
    public RequireRowData fetchRow(int rowIdx) {
        return new RequireRowData(srcDatas, rowIdx, getColIdx(), srcDatas.getDatas().get(rowIdx));
    }

    public List<RequireRowData> fetchRow(List<Integer> rowIdxs) {
        List<RequireRowData> rows = new ArrayList<>(rowIdxs.size());
        for (Integer idx : rowIdxs) {
            rows.add(fetchRow(idx));
        }
        return rows;
    }

    /** appends copies of the rows' values in array order (used after clear() to reorder the table) */
    public void fill(RowData[] rows) {
        fillRows(rows);
    }
}
