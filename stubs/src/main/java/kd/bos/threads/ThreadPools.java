/*
 * Stand-in for the host platform's thread-pool factory: a fixed pool of daemon threads named after
 * the pool, so that a launcher run ends when its work is done; a one-off task runs on its own daemon thread.
 */
package kd.bos.threads;

import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {

    /** A pool of the name; the stand-in runs it with {@code maxSize} threads (the core size is not kept). */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return newFixedThreadPool(name, maxSize);
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        ThreadPool pool = new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }));
        POOLS.put(name, pool);
        return pool;
    }

    /** The pools made, by name (the last one of a name). */
    private static final java.util.Map<String, ThreadPool> POOLS = new java.util.concurrent.ConcurrentHashMap<>();

    /** Waits until the tasks handed to execute of the pool of that name have ended (none when there is no such pool). */
    public static void await(String name) {
        ThreadPool pool = POOLS.get(name);
        if (pool != null) {
            pool.awaitExecuted();
        }
    }

    /** Runs the task once on a new daemon thread of that name. */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
