/*
 * Stand-in for the platform's AlgoX collector: takes the output rows of a reduce function.
 */
package kd.bos.algox;

public interface Collector {

    void collect(RowX row);
}
