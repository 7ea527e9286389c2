/*
 * Stand-in for the platform's AlgoX group-reduce function: reduce is called once for each group
 * with that group's rows (in the input's column order); getResultRowMeta gives the output shape.
 */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
