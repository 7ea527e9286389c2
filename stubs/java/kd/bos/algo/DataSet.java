/*
 * Stand-in for the platform's DataSet: query result rows read once through a cursor (as an
 * Iterator or in a for-each loop), with the set operations the callers use. The one
 * implementation is the in-memory kd.bos.algo.impl.MemDataSet; derived sets work on the rows
 * not yet read.
 */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    RowMeta getRowMeta();

    boolean hasNext();

    Row next();

    /** True when no unread row remains; reads nothing. */
    boolean isEmpty();

    /** Projects "col", "col alias", "col as alias" and "cast(col as Type) [as] alias" items. */
    DataSet select(String exprs);

    /** Sorts by "col" or "col desc" items, stable. */
    DataSet orderBy(String[] exprs);

    /** Drops rows equal in every column, keeping the first. */
    DataSet distinct();

    /** The rows of this set followed by those of the other (same columns). */
    DataSet union(DataSet other);

    /** One set per distinct value of the fields, in order of first appearance. */
    DataSet[] splitByGroup(String[] fields);

    @Override
    void close();
}
