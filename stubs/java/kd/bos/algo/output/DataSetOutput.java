/*
 * Stand-in for the platform's DataSetOutput: a named sink of an AlgoX job with the shape of its
 * rows; the job session keeps the result under getId().
 */
package kd.bos.algo.output;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.RowMeta;

public class DataSetOutput {

    private static final AtomicLong SEQ = new AtomicLong();

    private final String id = "output-" + SEQ.incrementAndGet();

    private final RowMeta rowMeta;

    public DataSetOutput(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    public String getId() {
        return id;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }
}
