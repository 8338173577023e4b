/*
 * Stand-in for the host platform's algorithm context: the scope the data sets of a piece of work
 * belong to, closed when the work ends. The stand-in's data sets hold their rows in memory, so
 * closing the scope has nothing to release.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
