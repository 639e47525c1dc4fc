/*
 * Holds one queued subscribe or unsubscribe: the message to post, where to post it, the tenant,
 * the listener and an optional HTTP client. NotificationManager fills it, the messenger thread
 * sends it, and after a successful subscribe it is kept as the value under its subscription id.
 */
package com.dalrenex.tam.ns;

import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.tam.comm.CommonCommunicationIntf;

/**
 * This class tracks messages that are sent to the notification server for un/subscriptions. The threads that do these
 * actions will track them here.
 */
public class NotificationServerMessageRequest {

	private NotificationServerMessage nsMessage;
	private NotificationCallback callback;
	private String nsUrl;
	/**
	 * Holds NotificationManager.MESSAGE_TYPE_SUBSCRIBE (1) or MESSAGE_TYPE_UNSUBSCRIBE (2);
	 * toString prints the raw number.
	 */
	private int messageType; // SUBSCRIBE or UNSUBSCRIBE
	private String enterpriseId;

	/**
	 * When null, the messenger thread posts with HttpUtil instead.
	 */
	private CommonCommunicationIntf commIntf;
	
	public void setCommonCommunicationIntf(CommonCommunicationIntf cIntf) {
		commIntf = cIntf;
	}
	
	public CommonCommunicationIntf getCommonCommunicationIntf() {
		return(commIntf);
	}
	
	public void setNotificationServerMessage(NotificationServerMessage message) {
		nsMessage = message;
	}

	public void setCallback(NotificationCallback cback) {
		this.callback = cback;
	}

	public void setNotificationServerUrl(String url) {
		this.nsUrl = url;
	}

	public void setMessageType(int t) {
		this.messageType = t;
	}

	public NotificationServerMessage getNotificationServerMessage() {
		return (nsMessage);
	}

	public NotificationCallback getNotificationCallback() {
		return (callback);
	}

	public String getNotificationServerUrl() {
		return (nsUrl);
	}

	public int getMessageType() {
		return (messageType);
	}

	public void setEnterpriseId(String id) {
		enterpriseId = id;
	}

	public String getEnterpriseId() {
		return (enterpriseId);
	}
	
	@Override
	public String toString() {
		return("Sending notification to "+nsUrl+" of type "+messageType+" for tenant "+enterpriseId);
	}

}
