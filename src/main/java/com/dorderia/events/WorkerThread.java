package com.dorderia.events;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the tasks handed to it one after another, in the order they were given.
 */
final class WorkerThread extends Thread {
    private final BlockingQueue<Runnable> tasks = new LinkedBlockingQueue<Runnable>();

    WorkerThread(String name) {
        super(name);
        // The SDK's threads never keep the app's process alive.
        setDaemon(true);
    }

    void enqueue(Runnable r) {
        tasks.add(r);
    }

    void post(Runnable r) {
        enqueue(r);
    }

    @Override
    public void run() {
        while (true) {
            try {
                tasks.take().run();
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                // One failing task does not stop the ones queued behind it.
                dorderia.support.Utils.logError("Task failed on " + getName() + ": " + e);
            }
        }
    }
}
