/*
 * Stand-in for the platform's AlgoX data set: a step of an in-memory job. Its rows are computed
 * when the session commits.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import kd.bos.algo.RowMeta;
import kd.bos.algo.output.DataSetOutput;

public class DataSetX {

    final JobSession session;
    private final RowMeta meta;
    private final Supplier<List<Object[]>> rows;

    DataSetX(JobSession session, RowMeta meta, Supplier<List<Object[]>> rows) {
        this.session = session;
        this.meta = meta;
        this.rows = rows;
    }

    public GroupbyDataSetX groupBy(String[] fields) {
        return new GroupbyDataSetX(this, indexes(fields));
    }

    /** Keeps the first row for each distinct value of the fields. */
    public DataSetX distinct(String[] fields) {
        int[] keys = indexes(fields);
        return new DataSetX(session, meta, () -> {
            Map<List<Object>, Object[]> firsts = new LinkedHashMap<>();
            for (Object[] row : rows()) {
                firsts.putIfAbsent(key(row, keys), row);
            }
            return new ArrayList<>(firsts.values());
        });
    }

    /** The rows go to the output when the session commits. */
    public void output(DataSetOutput output) {
        session.addOutput(output, this);
    }

    List<Object[]> rows() {
        return rows.get();
    }

    private int[] indexes(String[] fields) {
        return Arrays.stream(fields).mapToInt(meta::getFieldIndex).toArray();
    }

    static List<Object> key(Object[] row, int[] keys) {
        List<Object> key = new ArrayList<>(keys.length);
        for (int k : keys) {
            key.add(row[k]);
        }
        return key;
    }
}
