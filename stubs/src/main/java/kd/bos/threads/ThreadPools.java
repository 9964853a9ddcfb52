package kd.bos.threads;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the platform's thread pools: a task runs at once on the caller's thread, so the page
 * (and Host's printout after each action) sees what it did; a failure is logged, as a pool thread does,
 * and does not reach the caller.
 */
public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        run(name, task);
    }

    /**
     * A pool of the name: its tasks run as executeOnce runs them.
     */
    public static ExecutorService newExecutorService(String name, int size) {
        return new AbstractExecutorService() {
            private boolean shutdown;

            @Override
            public void execute(Runnable task) {
                run(name, task);
            }

            @Override
            public void shutdown() {
                shutdown = true;
            }

            @Override
            public List<Runnable> shutdownNow() {
                shutdown = true;
                return Collections.emptyList();
            }

            @Override
            public boolean isShutdown() {
                return shutdown;
            }

            @Override
            public boolean isTerminated() {
                return shutdown;
            }

            @Override
            public boolean awaitTermination(long timeout, TimeUnit unit) {
                return true;
            }
        };
    }

    private static void run(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            LOG.error("task of pool " + name + " failed: {}", e);
        }
    }
}
