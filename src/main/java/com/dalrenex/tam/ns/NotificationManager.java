package com.dalrenex.tam.ns;

import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.provisioning.notificationserver.impl.NotificationServerMessageImpl;
import com.dalrenex.provisioning.notificationserver.impl.UnsubscribeTypeImpl;
import com.dalrenex.tam.comm.CommonCommunicationIntf;
import com.dalrenex.tam.pool.TAMThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes care of sending subscription/unsubscription to a notification server. When sending a subscription,
 * users of this class should call subscribe(...) and pass a
 * {@link com.dalrenex.provisioning.notificationserver.NotificationServerMessage NotificationServerMessage}. The
 * notification manager queues them for a messenger thread which sends them to the right Notification Server instance.
 * A request the server does not accept will be put back in the queue to be retried.
 */
public class NotificationManager {

	/**
	 * Used for tracking subscriptions.
	 */
	public static final int MESSAGE_TYPE_SUBSCRIBE = 1;
	/**
	 * Used for tracking unsubscriptions.
	 */
	public static final int MESSAGE_TYPE_UNSUBSCRIBE = 2;
	private static Logger lgr = LoggerFactory.getLogger("com.dalrenex.tam.ns.NotificationManager");
	/**
	 * A map of the notification server location indexed by the enterprise ID of the tenant.
	 */
	private static HashMap<String, String> nsUrlMap = new HashMap<String, String>();

	/**
	 * The map of all subscriptions we have. The subscription returned by the NotificationServerMessengerThread is what
	 * goes in the key and the request that was originally submitted is the value.
	 */
	private static ConcurrentHashMap<String, NotificationServerMessageRequest> subscriptionMap = new ConcurrentHashMap<String, NotificationServerMessageRequest>();
	/**
	 * Created once, by the first setNotificationServerUrl call. Every subscribe and unsubscribe
	 * needs it to exist, so a URL must be registered before either is used.
	 */
	private static NotificationServerMessengerThread messengerThread;
	private static TAMThreadPool callbackThreadPool;
	/**
	 * Pending-task level above which logQueuedTasks warns and steps the level up by wmInc. It only
	 * affects logging; no task is refused or delayed.
	 */
	private static int hwmTaskCtr = 100;
	private static int wmInc = 100;

	/**
	 * Set up the queues and threads once we know the remote notification server url.
	 * 
	 * @param eId
	 * 	the enterprise ID of the tenant
	 * @param url
	 * 	the url of the notification server for the tenant
	 */
	public static void setNotificationServerUrl(String eId, String url) {
		nsUrlMap.put(eId, url);

		// Only the first call starts the thread and the pool. Later calls just add or replace a
		// tenant's URL, and all tenants share the one thread and queue.
		if (messengerThread == null) {
			messengerThread = new NotificationServerMessengerThread();
			messengerThread.start();
			if (lgr.isInfoEnabled())
				lgr.info("Started the messenger thread.");
		}

		if (callbackThreadPool == null) {
			callbackThreadPool = new TAMThreadPool(1);
			if (lgr.isInfoEnabled())
				lgr.info("Started the callback thread pool.");
		}
	}

	public static String getNotificationServerUrl(String eId) {
		return (nsUrlMap.get(eId));
	}

	/**
	 * Subscribe and register the callback for notification. Queue the request and let the
	 * NotificationServerMessengerThread do the send to the server. This is useful for one enterprise.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param nsMsg
	 * 	The Notification Server message to send for subscription
	 * @param callback
	 * 	The callback to receive notifications for this subscription
	 * @throws SubscriptionNotFoundException
	 */
	public static void subscribe(String eId, NotificationServerMessage nsMsg, NotificationCallback callback)
	    throws SubscriptionNotFoundException {
		// Only the overloads that look up the tenant fail fast on a missing URL. The overloads
		// that take nsUrl queue the request without any check.
		String nsUrl = nsUrlMap.get(eId);
		if (nsUrl != null)
			subscribe(eId, nsMsg, callback, nsUrl, null);
		else
			throw new SubscriptionNotFoundException("Notification Server Url for enterprise " + eId + " is not set.");
	}

	/**
	 * Subscribe and register the callback for notification. Queue the request and let the
	 * NotificationServerMessengerThread do the send to the server. This is useful for one enterprise.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param nsMsg
	 * 	The Notification Server message to send for subscription
	 * @param callback
	 * 	The callback to receive notifications for this subscription
	 * @param commIntf
	 * 	The CommonCommunicationIntf instance to use for outbound http connections
	 * @throws SubscriptionNotFoundException
	 */
	public static void subscribe(String eId, NotificationServerMessage nsMsg, NotificationCallback callback,
	                             CommonCommunicationIntf commIntf) throws SubscriptionNotFoundException {
		String nsUrl = nsUrlMap.get(eId);
		if (nsUrl != null)
			subscribe(eId, nsMsg, callback, nsUrl, commIntf);
		else
			throw new SubscriptionNotFoundException("Notification Server Url for enterprise " + eId + " is not set.");
	}

	/**
	 * Subscribe and register the callback for notification. Queue the request and let the NotificationServerMessenger
	 * Thread do the send to the server.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param nsMsg
	 * 	The Notification Server message to send for subscription
	 * @param callback
	 * 	The callback to receive notifications for this subscription
	 * @param nsUrl
	 * 	The Notification Server URL to send messages to
	 */
	public static void subscribe(String eId, NotificationServerMessage nsMsg, NotificationCallback callback, String nsUrl) {
		subscribe(eId, nsMsg, callback, nsUrl, null);
	}

	/**
	 * Subscribe and register the callback for notification. Queue the request and let the NotificationServerMessenger
	 * Thread do the send to the server.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param nsMsg
	 * 	The Notification Server message to send for subscription
	 * @param callback
	 * 	The callback to receive notifications for this subscription
	 * @param nsUrl
	 * 	The Notification Server URL to send messages to
	 * @param commIntf
	 * 	The CommonCommunicationIntf instance to use for outbound http connections
	 */
	public static void subscribe(String eId, NotificationServerMessage nsMsg, NotificationCallback callback, String nsUrl,
	                             CommonCommunicationIntf commIntf) {
		// With info logging on, nsMsg must carry a subscribe element, since its path is read here.
		if (lgr.isInfoEnabled())
			lgr.info("Subscribing to xpath " + nsMsg.getSubscribe().getPath() + " with notification server at " + nsUrl);

		// Nothing is tracked yet. The request enters subscriptionMap only when the messenger
		// thread reports the id the server assigned.
		NotificationServerMessageRequest request = new NotificationServerMessageRequest();
		request.setCallback(callback);
		request.setMessageType(MESSAGE_TYPE_SUBSCRIBE);
		request.setNotificationServerMessage(nsMsg);
		request.setNotificationServerUrl(nsUrl);
		request.setEnterpriseId(eId);
		request.setCommonCommunicationIntf(commIntf);

		messengerThread.sendMessage(request);
	}

	/**
	 * Resubscribe <code>subscriptionId</code> for this <code>eId</code>. The subscription data is already present.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param subscriptionId
	 * 	The subscription id to resubscribe
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribe(String eId, String subscriptionId) throws SubscriptionNotFoundException {
		NotificationServerMessageRequest nsmRequest = subscriptionMap.get(subscriptionId);
		if (nsmRequest != null) {
			// The old id is dropped at once, so update notifications for it are rejected from here
			// on. The server's new id is known only after it confirms.
			subscriptionMap.remove(subscriptionId);
			subscribe(eId, nsmRequest.getNotificationServerMessage(), nsmRequest.getNotificationCallback(),
			          nsmRequest.getNotificationServerUrl(), nsmRequest.getCommonCommunicationIntf());
		} else
			throw new SubscriptionNotFoundException("Unknown subscription " + subscriptionId);
	}

	/**
	 * Resubscribe all subscriptions for this <code>eId</code>.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribeAll(String eId) throws SubscriptionNotFoundException {
		// Keys are copied first because entries are removed inside the loop.
		List<String> keyList = new ArrayList<String>(subscriptionMap.keySet());
		for (String subscriptionId : keyList) {
			NotificationServerMessageRequest nsmRequest = subscriptionMap.get(subscriptionId);
			// Entries of other tenants also land here and are logged as errors. For example, with
			// tenants A and B, resubscribing A logs one error for each subscription of B.
			if (nsmRequest == null || nsmRequest.getMessageType() != MESSAGE_TYPE_SUBSCRIBE || !eId.equals(nsmRequest.getEnterpriseId())) {
				lgr.error("Cannot find subscription " + subscriptionId + ". Ignoring that subscription.");
				continue;
			}
			subscriptionMap.remove(subscriptionId);
			subscribe(eId, nsmRequest.getNotificationServerMessage(), nsmRequest.getNotificationCallback(),
			          nsmRequest.getNotificationServerUrl(), nsmRequest.getCommonCommunicationIntf());
		}
	}

	/**
	 * Resubscribe all the subscriptions known to this notification manager instance
	 * 
	 * @throws SubscriptionNotFoundException
	 */
	public static void resubscribeAll() throws SubscriptionNotFoundException {
		// Subscriptions queued with an explicit nsUrl for a tenant never passed to
		// setNotificationServerUrl are not reached here.
		for (String eId : nsUrlMap.keySet()) {
			resubscribeAll(eId);
		}
	}

	/**
	 * Unsubscribe this <code>subscriptionId</code> for this <code>eId</code>.
	 * 
	 * @param eId
	 * 	The enterpriseId
	 * @param subscriptionId
	 * 	The subscription id to unsubscribe
	 */
	public static void unsubscribe(String eId, String subscriptionId) {
		NotificationServerMessage msg = new NotificationServerMessageImpl();
		msg.setUnsubscribe(new UnsubscribeTypeImpl());
		msg.getUnsubscribe().setSubscriptionId(subscriptionId);

		// An unknown id is still sent, using the tenant's URL, no callback and the default HTTP
		// post. A known entry stays in subscriptionMap until the server confirms the
		// unsubscription.
		NotificationServerMessageRequest sRequest = subscriptionMap.get(subscriptionId);

		String nsUrl = sRequest != null ? sRequest.getNotificationServerUrl() : nsUrlMap.get(eId);
		NotificationServerMessageRequest request = new NotificationServerMessageRequest();
		request.setCallback(sRequest != null ? sRequest.getNotificationCallback() : null);
		request.setCommonCommunicationIntf(sRequest != null ? sRequest.getCommonCommunicationIntf() : null);
		request.setMessageType(MESSAGE_TYPE_UNSUBSCRIBE);
		request.setNotificationServerMessage(msg);
		request.setNotificationServerUrl(nsUrl);
		request.setEnterpriseId(eId);

		messengerThread.sendMessage(request);
	}

	/**
	 * This message is called by the NotificationServerMessengerThread to register the result of the un/subscription
	 * request to the server. The NotificationManager sets up the internal data structures to keep track of the
	 * subscriptions.
	 * 
	 * @param subscriptionId
	 * 	The subscription id registered by the NS for this subscription or unsubscription
	 * @param request
	 * 	The NotificationServerMessageRequest that was sent to the NS.
	 */
	public static void notificationServerNotified(String subscriptionId, NotificationServerMessageRequest request) {
		// Runs on the messenger thread, so a slow callback holds up every queued request. Any type
		// other than unsubscribe, including an unset 0, is recorded as a subscription.
		int type = request.getMessageType();
		NotificationCallback callback = request.getNotificationCallback();

		if (type == MESSAGE_TYPE_UNSUBSCRIBE) {
			if (callback != null)
				callback.unsubscribed(subscriptionId);
			else
				lgr.warn("No callback found for subscription id " + subscriptionId + " during unsubscribe");
			subscriptionMap.remove(subscriptionId);
		} else {
			// The callback runs before the put, so an update that arrives for this id while
			// subscribed() runs is rejected as unknown.
			if (callback != null)
				callback.subscribed(subscriptionId);
			else
				lgr.warn("No callback found for subscription id " + subscriptionId + " during subscribe");
			subscriptionMap.put(subscriptionId, request);
		}
	}

	/**
	 * Handle an update notification from a Notification Server. This takes the notification server message and submits
	 * it to the threadpool for handling. This call will return as early as possible. The threadpool will handle the
	 * message and inform the listener.
	 * 
	 * @param message
	 * 	The incoming Notification Server message which will be handed to the listener for processing
	 * @throws SubscriptionNotFoundException
	 */
	public static void handleUpdateNotification(NotificationServerMessage message) throws SubscriptionNotFoundException {
		// If the id or its callback is unknown, this throws before anything is queued, and the
		// servlet answers with error code 1.
		String subscriptionId = message.getUpdateNotification().getSubscriptionId();
		if (lgr.isInfoEnabled())
			lgr.info("Got a notification for subscriptionId " + subscriptionId);
		NotificationServerMessageRequest request = subscriptionMap.get(subscriptionId);
		if (request != null) {
			NotificationCallback callback = request.getNotificationCallback();
			if (callback != null) {
				logQueuedTasks();
				// submit the job to the threadpool
				callbackThreadPool.execute(new Runnable() {
								public void run() {
									callback.entityChanged(message);
								}
							});
			} else {
				lgr.warn("Got an update notification and found the request but there was no subscription for ID " + subscriptionId);
				throw new SubscriptionNotFoundException("No Callback entity found");
			}
		} else {
			lgr.warn("Got an update notification but there is no subscription for ID " + subscriptionId);
			throw new SubscriptionNotFoundException("No subscription found.");
		}
		return;
	}

	/**
	 * Log the number of pending tasks in the executor queue. This also monitors the queue to increase and decrease the
	 * watermark for queued tasks. This is called during every notification operation.
	 */
	private static void logQueuedTasks() {
		// Example with the start values 100 and 100: 150 pending raises the level to 200, and a
		// later 80 pending (at or below 200 - 100) lowers it back to 100. It moves one step per
		// call. It never falls below 100, because that would need a count above 0 and at most 0.
		int pendingTaskCt = callbackThreadPool.currentQueueSize();
		if (lgr.isInfoEnabled())
			lgr.info("Number of pending tasks on the callback ThreadPool " + pendingTaskCt);

		if (pendingTaskCt > hwmTaskCtr) {
			hwmTaskCtr += wmInc;
			lgr.warn("Pending tasks (" + pendingTaskCt + ") rising - Increasing the highWatermark to " + hwmTaskCtr);
		} else if (pendingTaskCt > 0 && pendingTaskCt <= (hwmTaskCtr - wmInc)) {
			hwmTaskCtr -= wmInc;
			lgr.warn("Pending tasks (" + pendingTaskCt + ") falling - Decreasing the highWatermark to " + hwmTaskCtr);
		}
	}

	/**
	 * Returns a snapshot, so changes to the returned map do not reach the manager. The request
	 * objects inside are the same instances the manager holds.
	 */
	public static HashMap<String, NotificationServerMessageRequest> getSubscriptions() {
		return (new HashMap<String, NotificationServerMessageRequest>(subscriptionMap));
	}
}
