/*
 * Told once a subscription has its server-assigned id.
 */
package com.dalrenex.tam.nns;

public interface SubscriptionCallback {
	
	public void subscribed(NotificiationSubscription ns);

}
