/*
 * Checked exception NotificationManager throws when a tenant has no server URL, a subscription id
 * is unknown, or a subscription has no callback.
 */
package com.dalrenex.tam.ns;

public class SubscriptionNotFoundException extends Exception {

	private static final long serialVersionUID = 1L;

	public SubscriptionNotFoundException() {
	    super();
    }

	public SubscriptionNotFoundException(String message, Throwable cause) {
	    super(message, cause);
    }

	public SubscriptionNotFoundException(String message) {
	    super(message);
    }

	public SubscriptionNotFoundException(Throwable cause) {
	    super(cause);
    }

}
