/*
 * Receives events for one subscription: each update message, and the subscription id once
 * subscribing or unsubscribing completes.
 */
package com.dalrenex.tam.nns;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;

public interface NotificationCallback {
	
	public void entityChanged(NotificationServerMessageDocument msg);
	
	public void subscribed(String subscriptionId);
	
	public void unsubscribed(String subscriptionId);
	
}
