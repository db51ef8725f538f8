/*
 * Serialises tasks onto another executor: execute queues each task wrapped in ActivityRunnable,
 * and only one wrapped task is handed over at a time. active marks the task in flight, and
 * runNext, called by the wrapper when its task ends, hands over the next one.
 */
package app.support;

import app.tasks.ActivityRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs tasks one after another on an executor: each task, even one that throws, starts the next
 * when it ends (ActivityRunnable kind 5).
 */
public final class SafeRunner implements Executor {
    public final Executor executor;
    public final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    public Runnable active;

    public SafeRunner(Executor executor) {
        this.executor = executor;
    }

    @Override
    public synchronized void execute(Runnable task) {
        tasks.add(new ActivityRunnable(this, 5, task));
        // Only an idle runner starts work here; otherwise the task waits for the running one to
        // call runNext.
        if (active == null) {
            runNext();
        }
    }

    public synchronized void runNext() {
        // An empty queue sets active to null, so the next execute starts at once.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
