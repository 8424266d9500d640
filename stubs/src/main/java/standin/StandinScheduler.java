// Stand-in server for GhostSMP's tests and console start: a scheduler driven by server ticks.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class StandinScheduler implements BukkitScheduler {
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    public synchronized long currentTick() {
        return currentTick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, -1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, -1);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // Any period below 1 repeats every tick here; CraftBukkit turns a period of 0 into 1 but
        // runs a task with a negative period only once.
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    public void cancelTasks(Plugin plugin) {
        incoming.stream().filter(task -> task.owner == plugin).forEach(task -> task.cancelled = true);
        synchronized (this) {
            tasks.stream().filter(task -> task.owner == plugin).forEach(task -> task.cancelled = true);
        }
    }

    public void cancelAll() {
        incoming.forEach(task -> task.cancelled = true);
        synchronized (this) {
            tasks.forEach(task -> task.cancelled = true);
            tasks.clear();
        }
    }

    // A delay below 1 runs on the next tick, as on a server.
    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        // No check is made that the plugin is enabled, unlike CraftBukkit's scheduler, which
        // throws IllegalPluginAccessException.
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        incoming.add(task);
        return task;
    }

    /** Runs one tick: every task due by now, in the order scheduled; exceptions go to onError. */
    public void tick(BiConsumer<Plugin, Throwable> onError) {
        List<Task> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            for (Task task; (task = incoming.poll()) != null; ) {
                tasks.add(task);
            }
            tasks.removeIf(task -> task.cancelled);
            for (Task task : tasks) {
                if (task.nextRun <= currentTick) {
                    due.add(task);
                }
            }
        }
        for (Task task : due) {
            if (task.cancelled) {
                continue;
            }
            try {
                task.runnable.run();
            } catch (Throwable throwable) {
                onError.accept(task.owner, throwable);
            }
            synchronized (this) {
                if (task.period > 0) {
                    task.nextRun = currentTick + task.period;
                } else {
                    task.cancelled = true;
                }
            }
        }
    }

    private final class Task implements BukkitTask {
        private final int id;
        private final Plugin owner;
        private final Runnable runnable;
        private final long period;
        private volatile long nextRun;
        private volatile boolean cancelled;

        private Task(int id, Plugin owner, Runnable runnable, long nextRun, long period) {
            this.id = id;
            this.owner = owner;
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
