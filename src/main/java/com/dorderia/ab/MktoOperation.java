/*
 * Runs tasks on two long-lived worker threads, one for recording events and one for uploading
 * them, both started when the class is loaded. Each immediate-run helper runs the task inline when
 * already on its target thread and posts it otherwise, so work on that thread stays in order; the
 * delayed variant always posts.
 */
package com.dorderia.ab;

public class MktoOperation {

	static  MktoThread eventLogger = new MktoThread("MktoEventLogger");
	static  MktoThread eventReportor = new MktoThread("MktoEventReportor");
	private static  MktoOperation operationManager;
	public static synchronized MktoOperation getInstance() {
		if (operationManager == null) {
			operationManager = new MktoOperation();
		}
		return operationManager;
	}

	static void runOnVesselThread(Runnable task, MktoThread thread) {
		if (Thread.currentThread() != thread) {
			thread.post(task);
		} else {
			task.run();
		}
	}
	
	public static void runOnEventThread(Runnable task) {
		if (Thread.currentThread() != MktoOperation.eventLogger) {
			MktoOperation.eventLogger.post(task);
		} else {
			task.run();
		}
	}
	
	public static void runOnReportingThread(Runnable task) {
		if (Thread.currentThread() != MktoOperation.eventReportor) {
			MktoOperation.eventReportor.post(task);
		} else {
			task.run();
		}
	}
	
	/**
	 * Always posts, even from the event thread, so the delay holds.
	 */
	public static void runOnEventThread(Runnable task, long delay) {
			MktoOperation.eventLogger.postDelayed(task, delay);
	}

	static {
		eventLogger.start();
		eventReportor.start();
		operationManager = new MktoOperation();		
	}
	public static void executeOp() {
		// Starts the logger thread only if it has never been started; calling start() twice would
		// throw.
		if (eventLogger.getState() == Thread.State.NEW)
			eventLogger.start();
	}
	
}
