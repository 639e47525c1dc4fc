package com.dalrenex.tam.ns.xmlbean;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.tam.util.HttpStatus;
import com.dalrenex.tam.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The thread that sends the queued subscription and
 * unsubscription requests to the Notification Server and
 * reports the results to the NotificationManager.
 */
public class NotificationServerMessengerThread extends Thread
{
	private static Logger lgr = 
		LoggerFactory.getLogger(NotificationServerMessengerThread.class.getName());
	
	/**
	 * Unbounded, so sendMessage never blocks.
	 */
	private LinkedBlockingQueue<NotificationServerMessageRequest> messageQueue = 
									new LinkedBlockingQueue<NotificationServerMessageRequest>();
	
	public void sendMessage(NotificationServerMessageRequest nsMsg)
	{
		messageQueue.add(nsMsg);
	}

	@Override
	public void run() 
	{
		// Never exits. A failing request is logged in the catch block and dropped, not retried.
		while(true)
		{
			try 
			{
				NotificationServerMessageRequest msgRequest = messageQueue.take();	
				String xmlStr = msgRequest.getNotificationServerMessage().xmlText();
				String nsUrl = msgRequest.getNotificationServerUrl();
				
				if (lgr.isDebugEnabled()) lgr.debug("Sending subscription to url (" + nsUrl + "): " + xmlStr);
				
				String response = null;
				// Stays 200 on the commIntf path, so that path never takes the retry branch.
				int code = HttpURLConnection.HTTP_OK;
				
				if (msgRequest.getCommonCommunicationIntf()!=null)
				{
					response = msgRequest.getCommonCommunicationIntf().postXML(nsUrl, xmlStr);
				}
				else
				{
					HttpStatus status = HttpUtil.doHttpXMLPost(nsUrl, new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));
					if (lgr.isInfoEnabled()) lgr.info("Notification Server returned: " + status);
					code = status.getCode();
					response = status.getResponse();
				}
			
				// Only 200 and 204 are accepted. Anything else waits 3 s, which stalls the whole
				// queue, and goes to the tail to be retried with no limit.
				if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_NO_CONTENT)
				{
					// Put the message back into the queue except that we will
					// put it in the tail instead of the head. This comes
					// handy in case there is some reason the Notification
					// server does not respond back.
					Thread.sleep(3000);
					messageQueue.add(msgRequest);
					continue;
				}
				
				if (lgr.isDebugEnabled()) lgr.debug("Notification Server returned: " + response);
				
				// A 204 yields no document. A subscribe answered with 204 ends in the catch block,
				// and the manager is not notified.
				NotificationServerMessageDocument doc = code == HttpURLConnection.HTTP_NO_CONTENT ? null :
					NotificationServerMessageDocument.Factory.parse(response);
				
				// Get the subscription Id, according to the type of request
				String subscriptionId = null;
				if (msgRequest.getMessageType() != NotificationManager.MESSAGE_TYPE_UNSUBSCRIBE)
				{
					subscriptionId = 
					  doc.getNotificationServerMessage().
					    getSubscriptionConfirmation().getSubscriptionId();
				}
				else
				{
					// Taken from the outgoing request rather than the response, so an unsubscribe
					// works with a 204 answer.
					subscriptionId =
					  msgRequest.getNotificationServerMessage().
					    getNotificationServerMessage().getUnsubscribe().getSubscriptionId();
				}
				
				// Notify the subscription manager
				NotificationManager.notificationServerNotified(subscriptionId,msgRequest);
			} 
			catch (Exception e)
			{
				lgr.error("Error while subscribing ",e);
			}
		}
	}
}
