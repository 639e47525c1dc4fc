package com.dalrenex.tam.ns;

import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;

/**
 * This interface is used to send update notifications for subscriptions
 *
 */
public interface NotificationCallback {

	/**
	 * Runs on the callback thread pool, so the servlet's reply does not wait for it.
	 */
	public void entityChanged(NotificationServerMessage msg);

	public void subscribed(String subscriptionId);

	public void unsubscribed(String subscriptionId);

}
