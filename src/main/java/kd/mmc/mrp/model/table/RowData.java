/*
 * A view of one row of a data table: reads and writes cells by column key. For a row fetched from
 * a table the values are the table's live row, so updates are seen by the table; a row built on
 * the fly (row index -1) holds its own values.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.Map;

import kd.mmc.mrp.model.enums.ResType;

public class RowData {

    protected final GridData srcDatas;
    protected final Map<String, Integer> colIdx;
    protected final Object[] data;
    protected final int rowIdx;
    protected final ResType type;

    public RowData(GridData srcDatas, Map<String, Integer> colIdx, Object[] data, int rowIdx, ResType type) {
        this.srcDatas = srcDatas;
        this.colIdx = colIdx;
        this.data = data;
        this.rowIdx = rowIdx;
        this.type = type;
    }

    /** the cell value, or null when empty or the column is unknown */
    public Object getValue(String col) {
        Integer i = colIdx.get(col);
        return i == null || i >= data.length ? null : data[i];
    }

    public Object get(String col) {
        return getValue(col);
    }

    /** sets the cell (ignored for a column the row does not have) */
    public void update(String col, Object value) {
        Integer i = colIdx.get(col);
        if (i == null || i >= data.length) {
            return;
        }
        data[i] = value;
        if (srcDatas != null) {
            srcDatas.touch();
        }
    }

    public String getString(String col) {
        Object v = getValue(col);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String col) {
        return Values.as(getValue(col), BigDecimal.class);
    }

    public Integer getInteger(String col) {
        return Values.as(getValue(col), Integer.class);
    }

    public Boolean getBoolean(String col) {
        return Values.as(getValue(col), Boolean.class);
    }

    public Long getLong(String col) {
        return Values.as(getValue(col), Long.class);
    }

    /** index of the row in its table, -1 for a row not in a table */
    public Integer getRowIdx() {
        return rowIdx;
    }

    Object[] getData() {
        return data;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder().append(type).append('#').append(rowIdx).append('{');
        boolean first = true;
        for (Map.Entry<String, Integer> e : colIdx.entrySet()) {
            Object v = e.getValue() < data.length ? data[e.getValue()] : null;
            if (v != null) {
                sb.append(first ? "" : ", ").append(e.getKey()).append('=').append(v);
                first = false;
            }
        }
        return sb.append('}').toString();
    }
}
