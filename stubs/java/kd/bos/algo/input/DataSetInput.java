/*
 * Stand-in for the platform's DataSetInput: an ordinary DataSet handed to an AlgoX job as its
 * input.
 */
package kd.bos.algo.input;

import kd.bos.algo.DataSet;

public class DataSetInput {

    private final DataSet dataSet;

    public DataSetInput(DataSet dataSet) {
        this.dataSet = dataSet;
    }

    public DataSet getDataSet() {
        return dataSet;
    }
}
