/*
 * Stand-in for the host platform's named thread pool: tasks submitted run on the pool's threads
 * (a plain fixed executor) and give a Future of their result. Tasks handed to execute take turns,
 * since the stand-in's store is not thread-safe; the launcher can wait for them (ThreadPools.await).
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

    private final java.util.List<Future<?>> executed = java.util.Collections.synchronizedList(new java.util.ArrayList<>());

    /** Runs the task on one of the pool's threads, one such task at a time. */
    public void execute(Runnable task) {
        executed.add(executor.submit(() -> {
            synchronized (ThreadPool.class) {
                task.run();
            }
        }));
    }

    /** Waits until every task handed to execute so far has ended. */
    public void awaitExecuted() {
        while (!executed.isEmpty()) {
            try {
                executed.remove(0).get();
            } catch (InterruptedException | java.util.concurrent.ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
