/*
 * Unless an existing pool is passed in, builds a ThreadPoolExecutor with named, normal-priority,
 * non-daemon threads, a queue bounded at 128 and a check that skips cancelled tasks. Callers
 * subclass Task and hand it to submit; cancel flags a task and pulls it from the queue. Rejected
 * submissions are printed and dropped rather than thrown.
 */
package com.evsanor.pressreader.android.core;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class TaskExecutor {
    public static final int CORE_COUNT = Runtime.getRuntime().availableProcessors();
    protected final String name;
    protected ThreadPoolExecutor executor;

    public TaskExecutor(String name) {
        // Example: with 4 processors the default pool keeps 9 core threads and may grow to 17.
        this(name, CORE_COUNT * 2 + 1, CORE_COUNT * 4 + 1);
    }

    public TaskExecutor(String name, int corePoolSize, int maxPoolSize) {
        this.name = name;
        ThreadFactory factory = new NamedThreadFactory(this.name);
        // With a bounded queue, threads beyond the core count start only once 128 tasks wait, and
        // idle extra threads end after one second; when both limits are reached, execute throws
        // RejectedExecutionException.
        this.executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize,
                1L, TimeUnit.SECONDS,
                createQueue(), factory) {

            @Override protected final void beforeExecute(Thread t, Runnable r) {
                super.beforeExecute(t, r);
            }

            // Cancelled tasks are silently skipped.
            @Override public final void execute(Runnable command) {
                // The flag is checked only at submission; a queued task is removed by cancel, and
                // a running one is not stopped.
                if (command instanceof Task && ((Task) command).cancelled.get()) {
                    return;
                }

                super.execute(command);
            }

            @Override protected final void afterExecute(Runnable r, Throwable t) {
                super.afterExecute(r, t);
            }
        };
    }

    /**
     * A pool passed in here keeps its own queue and threads and lacks the cancelled-task check
     * above.
     */
    public TaskExecutor(String threadName, ThreadPoolExecutor threadPoolExecutor) {
        this.name = threadName;
        this.executor = threadPoolExecutor;
    }

    protected static LinkedBlockingQueue<Runnable> createQueue() {
        return new LinkedBlockingQueue<>(128);
    }

    public final void submit(Task task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            e.printStackTrace();
        }
    }

    public void shutdown() {
        executor.shutdown();
    }

    /**
     * Null is ignored; flagging before removing means a task taken from the queue meanwhile can
     * still see the flag.
     */
    public final void cancel(Task task) {
        if (task != null) {
            task.cancel();
            executor.remove(task);
        }
    }

    public final Executor getExecutor() {
        return executor;
    }

    public abstract static class Task implements Runnable {
        public final AtomicBoolean cancelled = new AtomicBoolean();
        public final String tag;
        public long createdAt;

        protected Task(String tag) {
            this.tag = tag;
            this.createdAt = System.currentTimeMillis();
        }

        public void cancel() {
            cancelled.set(true);
        }
    }

    public static final class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger counter;
        private final String threadPrefix;

        public NamedThreadFactory(String threadName) {
            counter = new AtomicInteger(1);
            threadPrefix = threadName + "-thread-";
        }

        @Override public final Thread newThread(Runnable r) {
            Thread t = new Thread(r, threadPrefix + counter.getAndIncrement());
            // Threads are named prefix-thread-N counting from 1 and forced to non-daemon and
            // normal priority whatever the creating thread had.
            if (t.isDaemon()) {
                t.setDaemon(false);
            }
            if (t.getPriority() != Thread.NORM_PRIORITY) {
                t.setPriority(Thread.NORM_PRIORITY);
            }
            return t;
        }
    }
}
