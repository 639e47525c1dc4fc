/*
 * Told after an unsubscribe request completes without an exception.
 */
package com.dalrenex.tam.nns;

public interface UnsubscriptionCallback {
	
	public void unsubscribed(NotificiationSubscription ns);
	
}
