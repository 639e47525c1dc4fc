package com.dalrenex.util;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Queues tasks and runs them one at a time in order.
 * 
 * When the first task is queued it is immediately forwarded to the Executor to be run. Additional tasks are run in order when the previous task completes.
 */
public class TaskSerializer {
	private static final Logger lgr = LoggerFactory
			.getLogger(TaskSerializer.class);

	Queue<Runnable> tasks;
	boolean running;
	Executor executor;

	public TaskSerializer(Executor executor) {
		this.executor = executor;
		tasks = new LinkedList<Runnable>();
		running = false;
	}

	/**
	 * Add a task to be run when TaskSerializer is free.
	 * 
	 * @param task
	 *            Runnable that will be run when TaskSerializer is free.
	 */
	public synchronized void queueTask(Runnable task) {
		lgr.trace("queueTask()");
		tasks.add(task);
		if (!running)
			runNextTask();
	}

	/**
	 * Clear the task queue and wait for any currently running task to complete.
	 */
	public synchronized void flush() {

		tasks.clear();
		while (running) {
			try {
				wait();
			} catch (InterruptedException e) {
				// On interrupt, restore the flag and stop waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Starts the next task. (If there is one)
	 */
	protected synchronized void runNextTask() {
		lgr.trace("runNextTask()");
		// Running stays true from dispatch until this finds the queue empty, so queueTask never
		// starts a second task while one runs.
		running = !tasks.isEmpty();
		if (running) {
			final Runnable nextTask = tasks.remove();
			final TaskSerializer serializer = this;

			executor.execute(new Runnable() {
				@Override
				public void run() {
					// Catching here keeps the chain going after a failing task.
					try {
						nextTask.run();
					} catch (Exception e) {
						e.printStackTrace();
						lgr.error("Task threw unhandled exception.", e);
					}
					serializer.runNextTask();
				}
			});
		} else {
			// Wakes flush(), which waits until nothing runs.
			notifyAll();
		}
	}
}
