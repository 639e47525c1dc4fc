/*
 * Thread subclass whose constructors only forward their arguments to the matching Thread
 * constructors, adding no state or behaviour; PoolManager, Worker and the thread factory build on
 * it.
 */
package com.dalrenex.tam.pool;

public class TAMThread extends Thread {

	public TAMThread() {
		super();
	}

	public TAMThread(Runnable target) {
		super(target);
	}

	public TAMThread(ThreadGroup group, Runnable target) {
		super(group, target);
	}

	public TAMThread(String name) {
		super(name);
	}

	public TAMThread(ThreadGroup group, String name) {
		super(group, name);
	}

	public TAMThread(Runnable target, String name) {
		super(target, name);
	}

	public TAMThread(ThreadGroup group, Runnable target, String name) {
		super(group, target, name);
	}

	public TAMThread(ThreadGroup group, Runnable target, String name,
			long stackSize) {
		super(group, target, name, stackSize);
	}

}
