/*
 * Worker that drains a bounded queue of SNMP notifications on its own thread and forwards each one
 * to an AgentX sub-agent. Producers call sendTrap, which never blocks, and run takes one
 * notification at a time and sends it once the sub-agent has a session.
 */
package com.dalrenex.tam.snmp;

import agentx.subagent.AgentX_SubAgent;

import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.Notification;

public class TrapSenderThread implements Runnable {

	private static Logger lgr = LoggerFactory.getLogger(TrapSenderThread.class);
	
	private AgentX_SubAgent subAgent;
	private LinkedBlockingQueue<Notification> notifQueue;
	private boolean isActive = true;
	
	public TrapSenderThread(AgentX_SubAgent subAgent, int maxQueueLength) {
		this.subAgent = subAgent;
		// The queue holds at most maxQueueLength notifications, and LinkedBlockingQueue rejects a
		// capacity below 1 with IllegalArgumentException.
		notifQueue = new LinkedBlockingQueue<Notification>(maxQueueLength);
	}
	
	public void sendTrap(Notification notif) throws TrapSenderException {
		// When the queue is full, add throws IllegalStateException rather than returning false;
		// TrapSender.sendTrap catches and logs it, so that trap is dropped.
		if ( notifQueue.add(notif) == false ) {
			throw new TrapSenderException("Trap could not be added");
		}
	}
	
	public void run() {
		Notification notif = null;
		
		while (isActive) {
			try {
				notif = notifQueue.take();

				// The notification just taken is held while the AgentX session is not yet open,
				// polling about every 3.1 seconds, so traps queued before start-up finishes are
				// delayed rather than lost.
				while (subAgent.getSnmpSessionId() == null) {
					if (lgr.isInfoEnabled()) {
						lgr.info("sub-agent not initialized yet.");
					}

					Thread.sleep(3100);
				}

				subAgent.sendNotification(notif);
			} catch(InterruptedException ex) {
				// An interrupt during take or sleep is the only way the loop ends; any other
				// exception is logged and the worker moves on to the next notification.
				isActive = false;
			} catch(Exception ex) {
				lgr.warn("Exception while sending the trap: " + notif, ex);
			}
		}
	}
	
}
