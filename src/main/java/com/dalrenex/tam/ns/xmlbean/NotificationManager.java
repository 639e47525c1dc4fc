package com.dalrenex.tam.ns.xmlbean;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.tam.comm.CommonCommunicationIntf;
import com.dalrenex.tam.ns.SubscriptionNotFoundException;
import com.dalrenex.tam.pool.TAMThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static manager used to Subscribe, Unsubscribe and notify
 * listeners of subscription events.
 */
public class NotificationManager 
{
	/**
	 * Any type other than MESSAGE_TYPE_UNSUBSCRIBE is handled as a subscribe, both here and in the
	 * messenger thread.
	 */
	public static final int MESSAGE_TYPE_SUBSCRIBE = 1;
	public static final int MESSAGE_TYPE_UNSUBSCRIBE = 2;
	
	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.ns.NotificationManager");
	
	/**
	 * One URL per enterprise id; calling setNotificationServerUrl again for the same id replaces
	 * it.
	 */
	private static HashMap<String,String> nsUrlMap = new HashMap<String,String>();
	
	/**
	 * Keyed by the subscription id the server returns. Entries are added only after the server
	 * confirms, by the messenger thread, and are read by servlet request threads.
	 */
	private static ConcurrentHashMap<String,NotificationServerMessageRequest> subscriptionMap = 
			new ConcurrentHashMap<String,NotificationServerMessageRequest>();
	
	/**
	 * Created on the first setNotificationServerUrl call. subscribe and unsubscribe use it
	 * directly, so that call must come first.
	 */
	private static NotificationServerMessengerThread messengerThread;
	
	private static TAMThreadPool callbackThreadPool;

	/**
	 * Watermark starts at 100 and moves one step of wmInc per call. For example, 250 pending
	 * raises it from 100 to 200, and 50 pending then lowers it back to 100.
	 */
	private static int hwmTaskCtr = 100;
	private static int wmInc = 100;

	/**
	 * Set the notification server URL where all subscriptions
	 * and un-subscriptions will be sent for the given eId.
	 * @param nsUrl
	 */
	public static void setNotificationServerUrl(String eId,String nsUrl)
	{
		nsUrlMap.put(eId,nsUrl);
		// Only the first call starts the thread and the pool; later calls only update the URL map.
		if (messengerThread == null)
		{
			messengerThread = new NotificationServerMessengerThread();
			messengerThread.start();
			
			if (lgr.isInfoEnabled()) lgr.info("Started the messenger thread.");
		}
		if (callbackThreadPool==null)
		{
			callbackThreadPool = new TAMThreadPool(1);
			if (lgr.isInfoEnabled()) lgr.info("Started the callback thread pool.");
		}
	}
	
	/**
	 * Get the Notification Server URL for the given eId.
	 * @return
	 */
	public static String getNotificationServerUrl(String eId)
	{
		return nsUrlMap.get(eId);
	}
	
	/**
	 * Subscribe to the Notification server.
	 */
	public static void subscribe(String eId,
			NotificationServerMessageDocument nsMsg,NotificationCallback callback)
		throws SubscriptionNotFoundException
	{
		// Null when no URL was set for eId, which makes the overload below throw.
		String nsUrl = nsUrlMap.get(eId);
		subscribe(eId,nsMsg,callback,nsUrl,null);
	}
	
	/**
	 * Subscribe to the Notification server.
	 * @throws SubscriptionNotFoundException 
	 */
	public static void subscribe(String eId,
			NotificationServerMessageDocument nsMsg,NotificationCallback callback,CommonCommunicationIntf commIntf)
		throws SubscriptionNotFoundException
	{
		String nsUrl = nsUrlMap.get(eId);
		subscribe(eId,nsMsg,callback,nsUrl,commIntf);
	}
	
	/**
	 * Subscribe to the Notification server.
	 * @param eId
	 * @param nsMsg
	 * @param callback
	 * @param nsUrl
	 * @throws SubscriptionNotFoundException
	 */
	public static void subscribe(String eId,
			NotificationServerMessageDocument nsMsg,NotificationCallback callback,String nsUrl, 
			CommonCommunicationIntf commIntf)
		throws SubscriptionNotFoundException
	{
		// Without a URL nothing is queued and the caller gets SubscriptionNotFoundException.
		if (nsUrl != null)
		{
			// The message is dereferenced down to its subscribe element here, but only when info
			// logging is on.
			if (lgr.isInfoEnabled()) 
				lgr.info("Subscribing to xpath " + nsMsg.getNotificationServerMessage().getSubscribe().getPath() + " with notification server at " + nsUrl);
			
			// Construct a subscription request and place it in the global
			// messenger queue for future sending out.
			NotificationServerMessageRequest request = new NotificationServerMessageRequest();
			request.setCallback(callback);
			request.setMessageType(MESSAGE_TYPE_SUBSCRIBE);
			request.setNotificationServerMessage(nsMsg);
			request.setNotificationServerUrl(nsUrl);
			request.setEnterpriseId(eId);
			request.setCommonCommunicationIntf(commIntf);
			
			// Returns before the server answers. The subscription only enters subscriptionMap once
			// the messenger thread receives a confirmation.
			messengerThread.sendMessage(request);
		}
		else
		{
			throw new SubscriptionNotFoundException("Notification Server Url for enterprise " + eId + " is not set.");
		}
	}
	
	/**
	 * Resubscribe according to the previous subscription information
	 * @param eId
	 * @param subscriptionId
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribe(String eId, String subscriptionId)
		throws SubscriptionNotFoundException
	{
		NotificationServerMessageRequest nsmRequest = subscriptionMap.get(subscriptionId);
		if (nsmRequest != null)
		{
			// The old entry is dropped before requeuing. Until the server confirms, updates for
			// the old id are rejected as not found.
			subscriptionMap.remove(subscriptionId);
			subscribe(eId, nsmRequest.getNotificationServerMessage(), nsmRequest.getNotificationCallback(),
					nsmRequest.getNotificationServerUrl(), nsmRequest.getCommonCommunicationIntf());
		}
		else
		{
			throw new SubscriptionNotFoundException("Unknown subscription " + subscriptionId);
		}
	}
	
	/**
	 * Resubscribe all previous subscriptions
	 * @param eId
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribeAll(String eId)
		throws SubscriptionNotFoundException
	{
		// Iterates over a snapshot because entries are removed inside the loop, and the messenger
		// thread may add entries meanwhile.
		List<String> keyList = new ArrayList<String>(subscriptionMap.keySet());
		for (String subscriptionId : keyList)
		{
			NotificationServerMessageRequest nsmRequest = subscriptionMap.get(subscriptionId);
			// Entries of other enterprises and unsubscribe entries also take the else branch and
			// are logged as errors.
			if (nsmRequest != null && 
					nsmRequest.getMessageType() == MESSAGE_TYPE_SUBSCRIBE && 
					nsmRequest.getEnterpriseId().equals(eId))
			{
				// remove the subscription from the subscription map first
				// because the resubscribe will probably use the same subscription Id
				subscriptionMap.remove(subscriptionId);
				
				subscribe(eId,nsmRequest.getNotificationServerMessage(),nsmRequest.getNotificationCallback(),
						nsmRequest.getNotificationServerUrl(),nsmRequest.getCommonCommunicationIntf());
			}
			else
			{
				lgr.error("Cannot find subscription " + subscriptionId + ". Ignoring that subscription.");
			}
		}
	}
	
	/**
	 * Resubscribe all subscriptions
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribeAll()
		throws SubscriptionNotFoundException
	{
		for (String eId : nsUrlMap.keySet())
		{
			resubscribeAll(eId);
		}
	}
	
	/**
	 * Unsubscribe from the Notification Server
	 * using the subscription Id.
	 */
	public static void unsubscribe(String eId,String subscriptionId)
	{
		NotificationServerMessageDocument msgDoc = NotificationServerMessageDocument.Factory.newInstance();
		msgDoc.addNewNotificationServerMessage();
		msgDoc.getNotificationServerMessage().addNewUnsubscribe();
		msgDoc.getNotificationServerMessage().getUnsubscribe().setSubscriptionId(subscriptionId);
		
		// Look-up the subscription registry for an entry with the given
		// subscription ID.
		NotificationServerMessageRequest sRequest = subscriptionMap.get(subscriptionId);
		
		// An id not known locally still produces a request, sent to the enterprise URL.
		String nsUrl = sRequest != null ? sRequest.getNotificationServerUrl() : nsUrlMap.get(eId);
		
		// Construct an unsubscription request and place it in the global
		// messenger queue; it is sent out in a background thread.
		NotificationServerMessageRequest request = new NotificationServerMessageRequest();
		// With no local entry the callback is null, and the manager only logs a warning when the
		// server answers.
		request.setCallback(sRequest != null ? sRequest.getNotificationCallback() : null);
		request.setMessageType(MESSAGE_TYPE_UNSUBSCRIBE);
		request.setNotificationServerMessage(msgDoc);
		request.setNotificationServerUrl(nsUrl);
		request.setEnterpriseId(eId);
		request.setCommonCommunicationIntf(sRequest != null ? sRequest.getCommonCommunicationIntf() : null);
		
		messengerThread.sendMessage(request);
	}
	
	/**
	 * Whenever the Notification Server is notified of a subscription,
	 * the Notification Server Messenger thread will call this method.
	 * This way the manager will know about the subscription and
	 * un-subscription and may act accordingly
	 */
	public static void notificationServerNotified(String subscriptionId,
			NotificationServerMessageRequest request)
	{
		int type = request.getMessageType();
		NotificationCallback callback = request.getNotificationCallback();
		// The callback runs before the map is updated. During unsubscribed() the entry is still
		// present; during subscribed() it is not yet present.
		if (type == MESSAGE_TYPE_UNSUBSCRIBE)
		{
			// Call the UI callback
			if (callback != null)
				callback.unsubscribed(subscriptionId);
			else
			{
				lgr.warn("No callback found for subscription id " +
						subscriptionId + " during unsubscribe");
			}

			// This is an unsubscription request. Remove the 
			// subscription from the registry.
			subscriptionMap.remove(subscriptionId);
		}
		else
		{
			// Call the UI callback
			if (callback != null)
				callback.subscribed(subscriptionId);
			else
			{
				lgr.warn("No callback found for subscription id " +
						subscriptionId + " during subscribe");
			}
			
			// This is a subscription request. Add it to the subscription registry.
			subscriptionMap.put(subscriptionId, request);
		}
	}
	
	/**
	 * Whenever the Notification server send an update, this method
	 * will be called and it needs to invoke the callback routines
	 * so the caller of this method will know about the update
	 * and act on it accordingly.
	 * @throws SubscriptionNotFoundException 
	 */
	public static void handleUpdateNotification(final NotificationServerMessageDocument message) 
			throws SubscriptionNotFoundException
	{
		// Find out which one of our clients has this subscriptionId
		final String subscriptionId = 
				message.getNotificationServerMessage().getUpdateNotification().getSubscriptionId();
		
		if (lgr.isInfoEnabled()) 
			lgr.info("Got a notification for subscriptionId " + subscriptionId);
		
		// An unknown id, such as one mid-resubscribe, ends in SubscriptionNotFoundException.
		NotificationServerMessageRequest request = subscriptionMap.get(subscriptionId);
		if (request != null)
		{
			// Now find the callback associated with the retrieved request object
			// and invoke the callback's entityChanged method with the message document.
			final NotificationCallback callback = request.getNotificationCallback();
			if (callback != null)
			{
				
				// Counts the queue before this task is added.
				logQueuedTasks();
		
				// entityChanged runs on the pool thread. The servlet reports success once the task
				// is queued, and exceptions thrown by the callback never reach it.
				callbackThreadPool.execute(new Runnable()
				{
					@Override
					public void run() 
					{
						callback.entityChanged(message);	
					}
					
				});
			}
			else
			{
				lgr.warn("Got an update notification and found the request but there was no subscription for ID " + subscriptionId);
				// Both failures here are reported by the servlet as error code 1.
				throw new SubscriptionNotFoundException("No Callback entity found");
			}
		}
		else
		{
			lgr.warn("Got an update notification but there is no subscription for ID " + subscriptionId);
			throw new SubscriptionNotFoundException("No subscription found.");
		}
	}
	
	/**
	 * This method will log the number of tasks pending in the 
	 * queue in *info* mode.
	 * 
	 * If the pending task count rises above or falls below the
	 * current high watermark, the watermark is moved and this
	 * is logged in warn mode.
	 */
	private static void logQueuedTasks() 
	{
		int pendingTaskCt = callbackThreadPool.currentQueueSize();
		
		if (lgr.isInfoEnabled())
			lgr.info("Number of pending tasks on the callback ThreadPool " +
					pendingTaskCt);
			
			// These checks run at every log level; only the info message above is guarded. Zero
			// pending never lowers the watermark.
			if (pendingTaskCt > hwmTaskCtr)
			{
				hwmTaskCtr += wmInc;

				lgr.warn("Pending tasks (" + pendingTaskCt + ") rising " + 
							 "- Increasing the highWatermark to " + hwmTaskCtr);
			}
			else if (pendingTaskCt > 0 && pendingTaskCt <= hwmTaskCtr - wmInc)
			{
				hwmTaskCtr -= wmInc;

				lgr.warn("Pending tasks (" + pendingTaskCt + ") falling " +
			             "- Decreasing the highWatermark to " + hwmTaskCtr);
			}
	}

	/**
	 * Returns a copy of all subscriptions configured so far.
	 * @return
	 */
	public static HashMap<String,NotificationServerMessageRequest> getSubscriptions()
	{
		// The map is copied but the request objects are shared.
		return new HashMap<String,NotificationServerMessageRequest>(subscriptionMap);
	}
}
