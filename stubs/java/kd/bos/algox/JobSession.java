/*
 * Stand-in for the platform's AlgoX job session, in memory: fromInput reads the rows of a DataSet,
 * the DataSetX steps describe the job, commit runs it (on its own thread, within the timeout) and
 * readDataSet gives what reached an output.
 */
package kd.bos.algox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.impl.MemDataSet;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;

public class JobSession {

    private final String name;
    private final Map<DataSetOutput, DataSetX> outputs = new LinkedHashMap<>();
    private final Map<String, DataSet> results = new HashMap<>();

    JobSession(String name) {
        this.name = name;
    }

    public DataSetX fromInput(DataSetInput input) {
        DataSet dataSet = input.getDataSet();
        RowMeta meta = dataSet.getRowMeta();
        int width = meta.getFields().length;
        List<Object[]> rows = new ArrayList<>();
        for (Row row : dataSet) {
            Object[] values = new Object[width];
            for (int i = 0; i < width; i++) {
                values[i] = row.get(i);
            }
            rows.add(values);
        }
        return new DataSetX(this, meta, () -> rows);
    }

    void addOutput(DataSetOutput output, DataSetX dataSetX) {
        outputs.put(output, dataSetX);
    }

    /** Runs the job and keeps each output's rows; throws RunningTimeoutException past the timeout. */
    public void commit(long timeout, TimeUnit unit) {
        FutureTask<Void> job = new FutureTask<>(() -> {
            for (Map.Entry<DataSetOutput, DataSetX> out : outputs.entrySet()) {
                DataSetOutput output = out.getKey();
                results.put(output.getId(), new MemDataSet(output.getRowMeta(), out.getValue().rows()));
            }
        }, null);
        Thread thread = new Thread(job, "algox-" + name);
        thread.setDaemon(true);
        thread.start();
        try {
            job.get(timeout, unit);
        } catch (TimeoutException e) {
            job.cancel(true);
            throw new RunningTimeoutException(name + ": job ran past " + timeout + " " + unit);
        } catch (InterruptedException e) {
            job.cancel(true);
            Thread.currentThread().interrupt();
            throw new RunningTimeoutException(name + ": interrupted");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
        }
    }

    public DataSet readDataSet(String outputId) {
        return results.get(outputId);
    }
}
