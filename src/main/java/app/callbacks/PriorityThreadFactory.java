package app.callbacks;

import java.util.concurrent.ThreadFactory;

/**
 * Thread factory that creates threads with the lowest priority.
 */
public final class PriorityThreadFactory implements ThreadFactory {

    /**
     * Each call makes a new thread at MIN_PRIORITY (1); the scheduler treats priority only as a
     * hint.
     */
    @Override
    public Thread newThread(Runnable r) {
        // Create a new thread for the task
        Thread thread = new Thread(r);
        // Set lowest priority for the thread
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    }

}
