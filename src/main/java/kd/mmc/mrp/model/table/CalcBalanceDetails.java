/*
 * The balance details of a calculation (IMRPEnvProvider.calcBalanceDetails): the mappings of a
 * requirement row to the supply row that covers it and the qty taken, in the order the balance
 * made them. Mappings not yet handed on are "unvisited"; finish() marks all of them visited, so
 * the next getUnVisitedMappings() gives only mappings made after it.
 */
package kd.mmc.mrp.model.table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class CalcBalanceDetails {

    private final List<Mapping> mappings = new ArrayList<>();

    /** index of the first mapping not yet visited */
    private int visited;

    /** One requirement-supply mapping: views of the two rows and the qty the supply gives. */
    public static class Mapping {

        private final RequireRowData require;
        private final RowData supply;
        private final BigDecimal qty;

        public Mapping(RequireRowData require, RowData supply, BigDecimal qty) {
            this.require = require;
            this.supply = supply;
            this.qty = qty;
        }

        public RequireRowData getRequire() {
            return require;
        }

        public RowData getSupply() {
            return supply;
        }

        public BigDecimal getQty() {
            return qty;
        }
    }

    public synchronized void addMapping(RequireRowData require, RowData supply, BigDecimal qty) {
        mappings.add(new Mapping(require, supply, qty));
    }

    /** the mappings made since the last finish(), in order (a copy) */
    public synchronized List<Mapping> getUnVisitedMappings() {
        return new ArrayList<>(mappings.subList(visited, mappings.size()));
    }

    /** every mapping, visited or not, in order (a copy) */
    public synchronized List<Mapping> getMappings() {
        return new ArrayList<>(mappings);
    }

    /** marks all mappings so far visited */
    public synchronized void finish() {
        visited = mappings.size();
    }

    /** drops all mappings */
    public synchronized void clear() {
        mappings.clear();
        visited = 0;
    }
}
