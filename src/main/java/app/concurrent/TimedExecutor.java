package app.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A named single-thread executor that runs each task after a delay in ms.
 */
public final class TimedExecutor {

    private final ScheduledThreadPoolExecutor executor;

    public TimedExecutor(final String name, final boolean daemon) {
        // One core thread: tasks run one at a time, each on a thread with this name, and daemon
        // decides whether it keeps the JVM alive.
        executor = new ScheduledThreadPoolExecutor(1, r -> {
            Thread thread = new Thread(r, name);
            thread.setDaemon(daemon);
            return thread;
        });
    }

    /**
     * A zero or negative delay runs the task as soon as the thread is free.
     */
    public <R> Future<R> submit(Callable<R> callable, long delayMillis) {
        return executor.schedule(callable, delayMillis, TimeUnit.MILLISECONDS);
    }
}
