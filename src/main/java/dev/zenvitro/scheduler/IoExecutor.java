/*
 * Runs database work on one daemon thread, owned by a single-thread executor, so store calls
 * happen one at a time. execute queues fire-and-forget work and logs its runtime failures. call
 * queues work and blocks until it has a result, or runs the work directly when it is already on
 * that thread. The thread factory records its worker in a volatile field so call can recognise it,
 * and shutdown lets queued tasks drain for up to ten seconds.
 */
package dev.zenvitro.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The one thread that touches the database, so store calls never overlap. */
public final class IoExecutor {

    private final Logger logger;
    private final ExecutorService executor;
    private volatile Thread thread;

    public IoExecutor(Logger logger) {
        this.logger = logger;
        // The factory runs when the executor first needs a worker, and it runs again if that
        // worker dies. The field therefore always names the current io thread.
        this.executor = Executors.newSingleThreadExecutor(task -> {
            Thread created = new Thread(task, "ZenviTro-io");
            created.setDaemon(true);
            thread = created;
            return created;
        });
    }

    public void execute(Runnable task) {
        // Catching here keeps a failing task from ending the worker. If the worker ended, the
        // executor would start a replacement thread.
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException failure) {
                logger.log(Level.WARNING, "An io task failed", failure);
            }
        });
    }

    /** Runs the task on the io thread and waits for it; inline when already there. */
    public <T> T call(Callable<T> task) throws Exception {
        // A call made from inside an io task runs inline. Waiting on the single worker from that
        // same worker would block forever.
        if (Thread.currentThread() == thread) {
            return task.call();
        }
        try {
            return executor.submit(task).get();
        } catch (ExecutionException failure) {
            // The task's own checked or runtime exception is rethrown unwrapped. An Error cause
            // stays wrapped in the ExecutionException.
            throw failure.getCause() instanceof Exception cause ? cause : failure;
        }
    }

    public void shutdown() {
        executor.shutdown();
        try {
            // This returns after at most ten seconds whether or not the queue has drained, and the
            // result of the wait is not checked.
            executor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
