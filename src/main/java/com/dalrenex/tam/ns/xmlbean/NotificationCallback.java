package com.dalrenex.tam.ns.xmlbean;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;

/**
 * A callback used by the Notification Server interface to inform the
 * processor on the various life cycle events of an entity.
 */
public interface NotificationCallback 
{
	/**
	 * Called whenever the notification server wants to 
	 * inform the client about an entity update.
	 */
	public void entityChanged(NotificationServerMessageDocument nDoc);
	
	/**
	 * Called whenever the Notification server has completed an unsubscribe request. 
	 */
	public void unsubscribed(String subscriptionId);
	
	/**
	 * Called whenever the Notification server has completed a subscribe request. 
	 */
	public void subscribed(String subscriptionId);
}
