/*
 * A view of one requirement (demand) row. It keeps the given values array itself, so a row taken
 * from the table writes through, and a row built for a BOM child (row index -1) carries its own
 * values.
 */
package kd.mmc.mrp.model.table;

import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

public class RequireRowData extends RowData {

    public RequireRowData(GridData srcDatas, int rowIdx, Map<String, Integer> colIdx, Object[] rowValues) {
        super(srcDatas, colIdx, rowValues, rowIdx, ResType.REQUIRE);
    }
}
