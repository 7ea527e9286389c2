/*
 * Base of the run's data tables: named columns (name -> index into the row arrays), rows of
 * Object[] in a GridData, and the row indexes of each material (the per-material lookup).
 *
 * Filling: addRow(Object[]) takes a row in column order (see getColIdx); appendRows(materialId,
 * rows) adds the rows restored for one material. Both copy the row, pad or cut it to the column
 * count and convert known columns to their type (numbers read back from JSON become Long,
 * Integer or BigDecimal as the column says).
 */
package kd.mmc.mrp.model.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class DataTable {

    protected final GridData srcDatas = new GridData();
    private final Map<String, Integer> colIdx = new LinkedHashMap<>();
    private final Map<String, Integer> colIdxView = Collections.unmodifiableMap(colIdx);
    private final List<Class<?>> colTypes = new ArrayList<>();
    private final String materialCol;
    private final Map<String, List<Integer>> materialRows = new HashMap<>();
    private final Map<String, ColumnDatas> colCache = new HashMap<>();
    private int colCacheVersion = -1;

    /**
     * @param columns the table's columns and their types
     * @param materialCol the column whose value keys the per-material lookup
     */
    protected DataTable(Map<String, Class<?>> columns, String materialCol) {
        for (Map.Entry<String, Class<?>> e : columns.entrySet()) {
            colIdx.put(e.getKey(), colIdx.size());
            colTypes.add(e.getValue());
        }
        this.materialCol = materialCol;
    }

    /** a number that changes whenever a row or cell of the table changes */
    protected int dataVersion() {
        return srcDatas.getVersion();
    }

    /** row count */
    public int size() {
        return srcDatas.getDatas().size();
    }

    public GridData getSrcDatas() {
        return srcDatas;
    }

    /** column key -> index in the row arrays (read only) */
    public Map<String, Integer> getColIdx() {
        return colIdxView;
    }

    /** the cell, or null for an unknown column or row index -1 (no row) */
    public Object getValue(String col, int rowIdx) {
        Integer i = colIdx.get(col);
        if (i == null || rowIdx < 0) {
            return null;
        }
        return srcDatas.getDatas().get(rowIdx)[i];
    }

    /** sets the cell (ignored for an unknown column or row index -1) */
    public void updateValue(String col, int rowIdx, Object value) {
        Integer i = colIdx.get(col);
        if (i == null || rowIdx < 0) {
            return;
        }
        srcDatas.getDatas().updateValue(rowIdx, i, value);
    }

    /** index of the column's values -> row indexes, as the rows stand now */
    public synchronized ColumnDatas getCol(String col) {
        if (colCacheVersion != srcDatas.getVersion()) {
            colCache.clear();
            colCacheVersion = srcDatas.getVersion();
        }
        ColumnDatas cd = colCache.get(col);
        if (cd == null) {
            cd = new ColumnDatas();
            Integer i = colIdx.get(col);
            if (i != null) {
                int n = 0;
                for (Object[] row : srcDatas.getDatas()) {
                    cd.add(row[i], n++);
                }
            }
            colCache.put(col, cd);
        }
        return cd;
    }

    /** appends a row given in column order and returns its index */
    public synchronized int addRow(Object[] row) {
        Object[] data = normalize(row);
        int idx = srcDatas.getDatas().add(data);
        Object m = materialCol == null ? null : data[colIdx.get(materialCol)];
        if (m != null) {
            materialRows.computeIfAbsent(String.valueOf(m), k -> new ArrayList<>()).add(idx);
        }
        return idx;
    }

    /** appends the rows restored for one material (rows in column order; null rows are skipped) */
    public synchronized void appendRows(String materialId, List<Object[]> rows) {
        if (rows == null) {
            return;
        }
        List<Integer> idxs = materialRows.computeIfAbsent(materialId, k -> new ArrayList<>());
        for (Object[] row : rows) {
            if (row != null) {
                idxs.add(srcDatas.getDatas().add(normalize(row)));
            }
        }
    }

    /** row indexes of the material (a copy); empty when it has none */
    public synchronized List<Integer> getMaterialRows(String materialId) {
        List<Integer> rows = materialRows.get(materialId);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows);
    }

    /** removes all rows and indexes */
    public synchronized void clear() {
        srcDatas.getDatas().clear();
        materialRows.clear();
        colCache.clear();
    }

    /** appends the values of a row without adding it to the per-material lookup */
    protected synchronized int appendNoIndex(RowData row) {
        return srcDatas.getDatas().add(normalize(row.getData()));
    }

    /** appends the values of the rows, in order, and indexes them by material */
    protected synchronized void fillRows(RowData[] rows) {
        for (RowData row : rows) {
            addRow(row.getData());
        }
    }

    private Object[] normalize(Object[] row) {
        Object[] data = new Object[colTypes.size()];
        for (int i = 0; i < data.length && i < row.length; i++) {
            data[i] = Values.convert(row[i], colTypes.get(i));
        }
        return data;
    }
}
