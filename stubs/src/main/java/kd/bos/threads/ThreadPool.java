/*
 * Stand-in for the host platform's named thread pool: tasks submitted run on the pool's threads
 * (a plain fixed executor) and give a Future of their result.
 */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public class ThreadPool {

    private final ExecutorService executor;

    ThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    /** Stops the pool's threads once the tasks submitted are done. */
    public void close() {
        executor.shutdown();
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }
}
