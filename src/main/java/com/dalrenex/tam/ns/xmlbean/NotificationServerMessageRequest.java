/*
 * Holds one subscribe or unsubscribe request. NotificationManager fills it in and queues it, and
 * the messenger thread sends it. After a subscribe is confirmed, the same object is stored under
 * its subscription id so resubscribe can replay it.
 */
package com.dalrenex.tam.ns.xmlbean;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.tam.comm.CommonCommunicationIntf;

/**
 * POJO used to represent a Notification Server message request.
 */
public class NotificationServerMessageRequest 
{
	private NotificationServerMessageDocument nsMessage;
	
	private NotificationCallback callback;
	
	private String nsUrl;
	
	/**
	 * Set to NotificationManager.MESSAGE_TYPE_SUBSCRIBE or MESSAGE_TYPE_UNSUBSCRIBE. Left at 0 it
	 * is handled as a subscribe by the messenger thread and notificationServerNotified, but
	 * resubscribeAll skips it.
	 */
	private int messageType;
	
	private String enterpriseId;
	
	/**
	 * When null, the messenger thread posts through HttpUtil and checks the HTTP status instead.
	 */
	private CommonCommunicationIntf commIntf;
	
	public void setNotificationServerMessage(NotificationServerMessageDocument nsMsg)
	{
		this.nsMessage = nsMsg;
	}
	
	public void setCallback(NotificationCallback callback)
	{
		this.callback = callback;
	}
	
	public void setNotificationServerUrl(String nsUrl)
	{
		this.nsUrl = nsUrl;
	}
	
	public void setMessageType(int messageType)
	{
		this.messageType = messageType;
	}
	
	public NotificationServerMessageDocument getNotificationServerMessage()
	{
		return nsMessage;
	}
	
	public NotificationCallback getNotificationCallback()
	{
		return callback;
	}
	
	public String getNotificationServerUrl()
	{
		return nsUrl;
	}
	
	public int getMessageType()
	{
		return messageType;
	}
	
	public void setEnterpriseId(String eId)
	{
		this.enterpriseId = eId;
	}
	
	public String getEnterpriseId()
	{
		return enterpriseId;
	}

	public void setCommonCommunicationIntf(CommonCommunicationIntf cIntf) 
	{
		this.commIntf = cIntf;
	}
	
	public CommonCommunicationIntf getCommonCommunicationIntf() 
	{
		return this.commIntf;
	}
}
