/*
 * Stand-in for the host platform's algorithm engine entry: it opens the context that a piece of
 * work's data sets belong to.
 */
package kd.bos.algo;

public final class Algo {

    private Algo() {
    }

    /** An engine for one piece of work, named after it. */
    public static Algo create(String name) {
        return new Algo();
    }

    /** The rows of the inputs' queries, one data set after the other (each input's fields alike). */
    public DataSet createDataSet(kd.bos.algo.input.OrmInput... inputs) {
        DataSet result = null;
        for (kd.bos.algo.input.OrmInput input : inputs) {
            DataSet rows = kd.bos.servicehelper.QueryServiceHelper.queryDataSet(input.getAlgoKey(), input.getEntityName(),
                    input.getSelectFields(), input.getFilters(), null);
            result = result == null ? rows : result.union(rows);
        }
        return result == null ? new DataSet(new java.util.ArrayList<>(), new java.util.ArrayList<>()) : result;
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
