// Stand-in for the server API: the scheduler of the stand-in server.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** The server thread (20 ticks a second) and the async pool. */
final class Scheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final long period;
        final boolean async;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, long delay, long period, boolean async) {
            this.owner = owner;
            this.body = body;
            this.period = period;
            this.async = async;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }

    private final Server server;
    private final AtomicInteger ids = new AtomicInteger();
    private final AtomicInteger threads = new AtomicInteger();
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "Async task " + threads.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    });
    private final Thread main = new Thread(this::loop, "Server thread");
    /** One-shot tasks waiting in the pool or running; the line reader waits for quiet. */
    final AtomicInteger busy = new AtomicInteger();
    private volatile boolean running = true;
    private long tick;

    Scheduler(Server server) {
        this.server = server;
        main.setDaemon(true);
        main.start();
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    private void loop() {
        long next = System.nanoTime() + TICK_NANOS;
        while (running) {
            try {
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Runnable now = queue.poll(wait, TimeUnit.NANOSECONDS);
                    if (now != null) {
                        now.run();
                    }
                    continue;
                }
            } catch (InterruptedException stop) {
                return;
            }
            next = Math.max(next + TICK_NANOS, System.nanoTime());
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                tasks.removeIf(t -> t.cancelled);
                for (Task task : tasks) {
                    if (task.due <= tick) {
                        due.add(task);
                        task.due = task.period > 0 ? tick + task.period : Long.MAX_VALUE;
                    }
                }
                tasks.removeIf(t -> t.due == Long.MAX_VALUE);
            }
            for (Task task : due) {
                if (task.async) {
                    async(task);
                } else {
                    execute(task);
                }
            }
        }
    }

    /** Runs a task here and now, reporting a failure on stderr. */
    private void execute(Task task) {
        if (task.cancelled) {
            return;
        }
        // Timer runs are not waited for (a short period would hold every line up); what they print is.
        int count = task.period > 0 ? 0 : 1;
        busy.addAndGet(count);
        try {
            task.body.run();
        } catch (Throwable e) {
            // The failure goes straight to stderr; Bukkit reports a failing task through the
            // owning plug-in's logger.
            System.err.println("[SEVERE] Task #" + task.id + " of " + task.owner.getName() + " failed:");
            e.printStackTrace();
        } finally {
            busy.addAndGet(-count);
            if (count > 0) {
                server.activity();
            }
        }
    }

    private void async(Task task) {
        int count = task.period > 0 ? 0 : 1;
        busy.addAndGet(count);
        pool.execute(() -> {
            try {
                execute(task);
            } finally {
                busy.addAndGet(-count);
            }
        });
    }

    /** Runs on the server thread and waits for the end; the caller sees exceptions. */
    void callSync(Runnable body) {
        if (isMainThread()) {
            body.run();
            return;
        }
        FutureTask<Void> future = new FutureTask<>(body, null);
        queue.add(future);
        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    /**
     * No check that the plug-in is enabled, here or in runTaskAsynchronously; Bukkit throws
     * IllegalPluginAccessException for a task from a disabled plug-in.
     */
    private synchronized Task schedule(Plugin plugin, Runnable body, long delay, long period, boolean async) {
        Task task = new Task(plugin, body, delay, period, async);
        tasks.add(task);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, 0, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable body) {
        // Starts in the pool at once; Bukkit's scheduler hands an async task to its pool only at
        // the next tick.
        Task task = new Task(plugin, body, 0, 0, true);
        async(task);
        return task;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, delayTicks, 0, false);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delayTicks, long periodTicks) {
        // A negative period becomes 1 here, so the task repeats every tick; Bukkit turns only 0
        // into 1 and runs a task with a period below -1 once.
        return schedule(plugin, task, delayTicks, Math.max(1, periodTicks), true);
    }

    @Override
    public synchronized void cancelTasks(Plugin plugin) {
        tasks.stream().filter(t -> t.owner == plugin).forEach(Task::cancel);
    }

    /** Stops the server thread and the pool; waits a little for running async tasks. */
    void shutdown() {
        synchronized (this) {
            tasks.forEach(Task::cancel);
        }
        running = false;
        main.interrupt();
        pool.shutdown();
        try {
            main.join(5000);
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
