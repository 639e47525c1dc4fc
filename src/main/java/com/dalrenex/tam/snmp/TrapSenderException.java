/*
 * Checked exception that TrapSenderThread.sendTrap throws when the queue add reports failure; its
 * four constructors simply forward to Exception's.
 */
package com.dalrenex.tam.snmp;

public class TrapSenderException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public TrapSenderException() {
		super();
	}
	
	public TrapSenderException(String message) {
		super(message);
	}
	
	public TrapSenderException(Throwable cause) {
		super(cause);
	}
	
	public TrapSenderException(String message, Throwable cause) {
		super(message, cause);
	}

}
