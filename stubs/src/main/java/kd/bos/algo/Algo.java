/*
 * Stand-in for the host platform's algorithm engine entry: it opens the context that a piece of
 * work's data sets belong to.
 */
package kd.bos.algo;

public final class Algo {

    private Algo() {
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
