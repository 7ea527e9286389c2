/*
 * Stand-in for the platform's grouped AlgoX data set (what DataSetX.groupBy returns): reduceGroup
 * calls the function once for each group, in the order the groups first appear.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSetX {

    private final DataSetX source;
    private final int[] keys;

    GroupbyDataSetX(DataSetX source, int[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public DataSetX reduceGroup(GroupReduceFunction fn) {
        return new DataSetX(source.session, fn.getResultRowMeta(), () -> {
            Map<List<Object>, List<RowX>> groups = new LinkedHashMap<>();
            for (Object[] row : source.rows()) {
                groups.computeIfAbsent(DataSetX.key(row, keys), k -> new ArrayList<>()).add(new RowX(row));
            }
            List<Object[]> out = new ArrayList<>();
            for (List<RowX> group : groups.values()) {
                fn.reduce(group, row -> out.add(row.values()));
            }
            return out;
        });
    }
}
