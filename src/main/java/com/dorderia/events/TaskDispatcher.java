/*
 * Runs work on two named background threads, one for logging events and one for reporting them,
 * both started when the class loads. runLogTask and runReportTask queue a task on their thread.
 * They run it at once instead when the caller is already on that thread or SdkConfig.runInline is
 * set. postLogTask hands the task to the log thread's post without either check.
 */
package com.dorderia.events;

import com.dorderia.config.SdkConfig;

public final class TaskDispatcher {
    static WorkerThread loggerThread;
    static WorkerThread reporterThread;
    private static TaskDispatcher instance;

    static {
        loggerThread = new WorkerThread("MktoEventLogger");
        reporterThread = new WorkerThread("MktoEventReportor");
        instance = new TaskDispatcher();
        loggerThread.start();
        reporterThread.start();
    }

    public static void runLogTask(Runnable r) {
        if (!SdkConfig.runInline) {
            if (Thread.currentThread() != loggerThread) {
                loggerThread.enqueue(r);
            } else {
                r.run();
            }
        } else {
            r.run();
        }
    }

    public static void runReportTask(Runnable r) {
        if (!SdkConfig.runInline) {
            if (Thread.currentThread() != reporterThread) {
                reporterThread.enqueue(r);
            } else {
                r.run();
            }
        } else {
            r.run();
        }
    }

    public static void postLogTask(Runnable r) {
        loggerThread.post(r);
    }
}
