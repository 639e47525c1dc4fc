package com.dalrenex.tam.snmp;

import agentx.subagent.AgentX_SubAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.Notification;

/**
 * Common SNMP AgentX magent to send TRAPs.
 * 
 *
 */
public class TrapSender {
	
	/**
	 * Logger is per instance here, while TrapSenderThread uses a static one.
	 */
	private Logger lgr = LoggerFactory.getLogger(TrapSender.class);
	
	private AgentX_SubAgent subAgent;
	private String snmpHost = "127.0.0.1";
	/**
	 * Created only by start(). Before start() it is null, so sendTrap fails inside its own catch
	 * and the trap is logged and dropped.
	 */
	private TrapSenderThread trapSender;

	private int port = 705;
	private int timeout = 3;
	private String subAgentName = "snmp-agent";
	private boolean verbose = false;
	/**
	 * Read only in start(), so changing it afterwards has no effect. It must be at least 1, or the
	 * LinkedBlockingQueue constructor throws from start().
	 */
	private int maxQueueLength = 1000;
	
	public TrapSender() {
		// do nothing.
	}
	/**
	 * Constructor that creates a sub-agent with the given name. The other properties
	 * are defaulted to the following values.
	 * <pre>
	 * IP           = 127.0.0.1
	 * Port         = 705
	 * Timeout      = 3 seconds
	 * Verbose Mode = False
	 * MaxQueueLen  = 1000
	 * </pre>
	 * 
	 * @param name
	 */
	public TrapSender(String name) {
		this();
		this.subAgentName = name;
	}
	
	/**
	 * Constructor that creates a sub-agent with the given name and try to keep the
	 * queue of TRAPs that is held in this sub-agent with in the defined length.
	 * 
	 * @param name
	 * @param maxQueueLength
	 */
	public TrapSender(String name, int maxQueueLength) {
		this(name);
		this.maxQueueLength = maxQueueLength;
	}
	
	/**
	 * Constrcutor that creates a sub-agent with the given name. The listeners IP, port, timeout
	 * and verbose mode can be set using the parameters.
	 * 
	 * @param name
	 * @param sHost
	 * @param listPort
	 * @param listTimeout
	 * @param verbose
	 */
	public TrapSender(String name, String sHost, int listPort, int listTimeout, boolean verbose) {
		this(name);
		this.snmpHost = sHost;
		this.port = listPort;
		this.timeout = listTimeout;
		this.verbose = verbose;
	}
	
	/**
	 * Constrcutor that creates a sub-agent with the given name. The listeners IP, port, timeout
	 * and verbose mode can be set using the parameters. The <code>maxQueueLength</code> 
	 * indicates how many TRAPs are allowed to wait until sent to the SNMP master. If there
	 * are excessive number of TRAPs waiting to be sent, the newer TRAPs will be discarded
	 * until the queue is free of enough space.
	 * 
	 * @param name
	 * @param sHost
	 * @param listPort
	 * @param listTimeout
	 * @param verbose
	 * @param maxQueueLength
	 */	
	public TrapSender(String name, String sHost, int listPort, int listTimeout, boolean verbose, int maxQueueLength) {
		this(name, sHost, listPort, listTimeout, verbose);
		this.maxQueueLength = maxQueueLength;
	}	

	/**
	 * Starts the TRAP sender thread and intitializes the communication with the
	 * subagent with the SNMP master agent.
	 * 
	 */
	public void start() {
		// Every call to start() builds a new sub-agent and queue from the current fields, so
		// setters called after start() do not affect the running session.
		subAgent = new AgentX_SubAgent();
		trapSender = new TrapSenderThread(subAgent, maxQueueLength);
		Thread thread = new Thread(trapSender);
		// Daemon, so a thread blocked on an empty queue never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();

		if (lgr.isInfoEnabled()) {
			lgr.info("Starting the SNMP AgentX session");
		}

		// The session starts after the worker thread. Traps queued meanwhile wait in the worker
		// until a session id exists.
		subAgent.startSession(snmpHost, port, timeout, subAgentName, verbose);
	}
	
	/**
	 * Obtains the SNMP master's IP.
	 * 
	 * @return
	 */
	public String getSnmpHost() {
		return snmpHost;
	}
	
	/**
	 * Sets the SNMP master's IP. Must be called before invoking the {@link #start()} method.
	 * 
	 * @param snmpHost
	 */
	public void setSnmpHost(String snmpHost) {
		this.snmpHost = snmpHost;
	}
	
	/**
	 * Obtains the port of the SNMP master where the TRAPs are sent.
	 * 
	 * @return
	 */
	public int getPort() {
		return port;
	}
	
	/**
	 * Sets the port of the SNMP master where the TRAPs are supposed to be sent.
	 * 
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}
	
	/**
	 * Returns the timeout of the AgentX session with the SNMP master.
	 * 
	 * @return
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * Set the timeout of the AgentX session with the SNMP master.
	 * 
	 * @param timeout
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * Get the textual representation of this sub-agent.
	 * 
	 * @return
	 */
	public String getSubAgentName() {
		return subAgentName;
	}
	
	/**
	 * Set a textual representation for this subagent.
	 *  
	 * @param subAgentName
	 */
	public void setSubAgentName(String subAgentName) {
		this.subAgentName = subAgentName;
	}
	
	/**
	 * @return the verbose
	 */
	public boolean getVerbose() {
		return verbose;
	}
	
	/**
	 * Sets the verbose setting for the sub-agent communication with the
	 * SNMP master.
	 * 
	 * @param verbose the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}
	
	/**
	 * Queues the given notification to be sent as a TRAP.
	 * @param notification
	 */
	public void sendTrap(Notification notification) {
		if (lgr.isInfoEnabled()) {
			lgr.info("Sending the trap: " + notification);
		}
		
		// Queue-full and other failures are only logged here. Callers never learn that the trap
		// was dropped.
		try {
			trapSender.sendTrap(notification);
		} catch(Exception ex) {
			lgr.warn("Exception while sending the trap " + notification, ex);
		}
	}
	
	/**
	 * Returns the maximum queue length for the TRAPs that are going to be sent to 
	 * the SNMP master by the AgentX communication channel.
	 * 
	 * @return
	 */
	public int getMaxQueueLength() {
		return maxQueueLength;
	}
	
	/**
	 * Set the maximum queue length for the outstanding TRAPs that are going to be sent to 
	 * the SNMP master by the AgentX communication channel.
	 * 
	 * @param maxQueueLength
	 */	
	public void setMaxQueueLength(int maxQueueLength) {
		this.maxQueueLength = maxQueueLength;
	}
	
}
