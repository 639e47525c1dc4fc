/*
 * Keeps an in-memory cache of provisioning nodes, keyed by element type and then by id. The cache
 * is filled by querying the config agent with an xpath and kept current by update notifications
 * from a notification-server subscription. init must be called after xpath and configAgent are
 * set; it subscribes, runs the first full query and hands each registered listener the initial
 * set. Add, update and remove notifications change the cache and are fanned out through each
 * listener's own TaskSerializer. A single scheduled task, guarded by scheduledTaskLock, drives
 * periodic resubscription and the retries after failed queries or subscriptions, and shutdown
 * stops everything and drops the cache.
 */
package com.dalrenex.provisioning;

import com.dalrenex.provisioning.notificationServer.AttributeUpdateDocument;
import com.dalrenex.provisioning.notificationServer.NodeUpdateDocument;
import com.dalrenex.provisioning.notificationServer.NotificationUpdateType;
import com.dalrenex.provisioning.notificationServer.UpdateNotificationDocument;
import com.dalrenex.provisioning.ns.NotificationMessageHandler;
import com.dalrenex.provisioning.ns.NotificationServerConnector;
import com.dalrenex.provisioning.ns.NotificationServerRegistry;
import com.dalrenex.util.TaskSerializer;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class ProvisioningDataManager implements NotificationMessageHandler {

	private static final Logger lgr = LoggerFactory
			.getLogger(ProvisioningDataManager.class);

	/**
	 * Sent both as the config-agent query and as the subscription filter; init refuses to start
	 * while it is null or empty.
	 */
	String xpath;

	/**
	 * Comma-separated attribute list sent with both the query and the subscription.
	 */
	String attributes;

	/**
	 * Name of the XML attribute whose value becomes each parsed node's id.
	 */
	String idAttribute;

	/**
	 * Passed to the config agent and used to pick a notification-server connector from nsr.
	 */
	String realm;

	ConfigAgentConnector configAgent;

	/**
	 * Replaced from nsr on every subscribe whenever a registry is set.
	 */
	NotificationServerConnector ns;

	NotificationServerRegistry nsr;

	ScheduledExecutorService executor;

	TaskSerializer serializer;

	/**
	 * Milliseconds before resubscribing after a subscription failure; zero or less disables the
	 * retry.
	 */
	long subscriptionRetryInterval;

	long queryRetryInterval;

	/**
	 * How long data from the last full query counts as fresh while unsubscribed; within that
	 * window a failed subscribe skips its fallback query.
	 */
	long unsubscribedRefreshInterval;

	/**
	 * Period between full resubscriptions, counted from lastSubscriptionAttempt; zero or less
	 * disables periodic reload.
	 */
	long refreshInterval;

	/**
	 * The one pending reload or retry; each scheduling method cancels it before replacing it,
	 * under scheduledTaskLock.
	 */
	ScheduledFuture<?> scheduledTask;

	Object scheduledTaskLock;

	/**
	 * Set by init and cleared by shutdown; query, subscribe, retryQuery, processUpdateNotification
	 * and the scheduling methods all do nothing once it is false.
	 */
	protected boolean active;

	/**
	 * True only while init runs, so query stores the first result without dispatching a refresh;
	 * init delivers that set itself.
	 */
	protected boolean initializing;

	Map<ProvisioningDataListener, TaskSerializer> listeners;

	/**
	 * Type to id to node. Set to null by shutdown; query replaces it wholesale, while
	 * notifications change it in place.
	 */
	Map<String, Map<String, ProvisioningNode>> nodes;

	DocumentBuilder xmlParser;

	/**
	 * Epoch-millisecond timestamps; zero means no attempt or update yet.
	 */
	long lastSubscriptionAttempt;

	long lastQueryAttempt;

	long lastFullUpdate;

	/**
	 * Null while no subscription is held; subscribe releases an old one before making another.
	 */
	String subscriptionId;

	public ProvisioningDataManager(ScheduledExecutorService executor)
			throws ParserConfigurationException {
		this.executor = executor;
		this.idAttribute = "id";
		this.attributes = "*";
		this.realm = "";
		// Defaults: retries after 2 minutes, 1 hour of freshness while unsubscribed, full reload
		// every 6 hours.
		this.subscriptionRetryInterval = 120000;
		this.queryRetryInterval = 120000;
		this.unsubscribedRefreshInterval = 3600000;
		this.refreshInterval = 21600000;
		this.serializer = new TaskSerializer(executor);
		this.listeners = new HashMap<ProvisioningDataListener, TaskSerializer>();
		this.nodes = new HashMap<String, Map<String, ProvisioningNode>>();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		// Do not resolve external entities or DTDs in responses
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// One parser is reused for every query; this is only sound because query runs solely from
		// the synchronized subscribe and retryQuery.
		xmlParser = dbf.newDocumentBuilder();
		lastSubscriptionAttempt = 0;
		lastQueryAttempt = 0;
		lastFullUpdate = 0;
		scheduledTaskLock = new Object();
		active = false;
		initializing = false;
	}

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public String getAttributes() {
		return attributes;
	}

	public void setAttributes(String attributes) {
		this.attributes = attributes;
	}

	/**
	 * Joins with commas, e.g. ["a","b","c"] gives "a,b,c"; an empty list gives an empty string,
	 * not the "*" default.
	 */
	public void setAttributes(List<String> attributes) {
		Iterator<String> i = attributes.iterator();
		if (i.hasNext()) {
			this.attributes = i.next();
			while (i.hasNext())
				this.attributes += "," + i.next();
		} else
			this.attributes = "";

	}

	public String getIdAttribute() {
		return idAttribute;
	}

	public void setIdAttribute(String idAttribute) {
		this.idAttribute = idAttribute;
	}

	public String getRealm() {
		return realm;
	}

	public void setRealm(String realm) {
		this.realm = realm;
	}

	public ConfigAgentConnector getConfigAgent() {
		return configAgent;
	}

	public void setConfigAgent(ConfigAgentConnector configAgent) {
		this.configAgent = configAgent;
	}

	public NotificationServerConnector getNsConnector() {
		return ns;
	}

	public void setNsConnector(NotificationServerConnector ns) {
		this.ns = ns;
	}

	public NotificationServerRegistry getNsRegistry() {
		return nsr;
	}

	public void setNsRegistry(NotificationServerRegistry nsr) {
		this.nsr = nsr;
	}

	public ScheduledExecutorService getExecutor() {
		return executor;
	}

	public void setExecutor(ScheduledExecutorService executor) {
		this.executor = executor;
	}

	public long getRefreshInterval() {
		return refreshInterval;
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public long getSubscriptionRetryInterval() {
		return subscriptionRetryInterval;
	}

	public void setSubscriptionRetryInterval(long subscriptionRetryInterval) {
		this.subscriptionRetryInterval = subscriptionRetryInterval;
	}

	public long getQueryRetryInterval() {
		return queryRetryInterval;
	}

	public void setQueryRetryInterval(long queryRetryInterval) {
		this.queryRetryInterval = queryRetryInterval;
	}

	public long getUnsubscribedRefreshInterval() {
		return unsubscribedRefreshInterval;
	}

	public void setUnsubscribedRefreshInterval(
			long unsubscribedRefreshInterval) {
		this.unsubscribedRefreshInterval = unsubscribedRefreshInterval;
	}

	/**
	 * Adding a listener already present keeps its existing serializer and anything already queued
	 * on it.
	 */
	public void addListener(ProvisioningDataListener listener) {
		lgr.trace("addListener()");
		synchronized (listeners) {
			if (!listeners.containsKey(listener))
				listeners.put(listener, new TaskSerializer(executor));
		}
	}

	public void setListener(ProvisioningDataListener listener) {
		addListener(listener);
	}

	/**
	 * Adds each one; listeners registered earlier stay registered.
	 */
	public void setListeners(List<ProvisioningDataListener> newListeners) {
		for (ProvisioningDataListener listener : newListeners) {
			addListener(listener);
		}
	}

	public void removeListener(ProvisioningDataListener listener) {
		lgr.trace("removeListener()");
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * Throws before changing any state if configAgent or xpath is missing. A failed subscribe
	 * schedules its own retries without throwing here, so listeners may then receive an empty set.
	 */
	public synchronized void init() throws Exception {
		lgr.trace("init()");
		// check config
		myAssert(configAgent != null, "ConfigAgentConnector is not set");
		myAssert((xpath != null) && (!"".equals(xpath)), "Xpath is not set");
		lgr.trace("init(" + xpath + ")");
		active = true;
		initializing = true;
		try {
			subscribe();
			// nodes is null only once shutdown has run, and then no initial set is delivered.
			if (nodes != null) {
				Map<String, Map<String, ProvisioningNode>> newNodes = getNodeSet();
				final Object o = new Object();
				synchronized (listeners) {
					for (final Entry<ProvisioningDataListener, TaskSerializer> listener : listeners
							.entrySet()) {
						final ProvisioningDataListener l = listener.getKey();
						// Wait until the listener's pending tasks have run
						synchronized (o) {
							// The task is queued while o's monitor is held and o.wait() releases
							// that monitor, so the notifyAll cannot fire before this thread is
							// waiting.
							listener.getValue().queueTask(new Runnable() {
								@Override
								public void run() {
									synchronized (o) {
										o.notifyAll();
									}
								}
							});
							try {
								o.wait();
							} catch (Exception e) {
							}
						}
						// Called on this thread with a null old set, after the listener's earlier
						// queued callbacks; a listener's exception is swallowed so the remaining
						// listeners still get the set.
						try {
							l.nodeSetRefreshed(newNodes, null);
						} catch (Exception e) {
						}
					}
				}
			}
		} finally {
			// Cleared even when subscribe throws, so later queries dispatch refreshes normally.
			initializing = false;
		}
	}

	/**
	 * active is cleared first so any task that starts afterwards returns early; pending
	 * notifications are flushed before the cache is dropped and the subscription released.
	 */
	public void shutdown() {
		active = false;
		cancelScheduledTask();
		serializer.flush();
		synchronized (this) {
			nodes = null;
			if (subscriptionId != null)
				ns.unsubscribe(subscriptionId);
		}
	}

	/**
	 * Returns the cached instance itself; null for an unknown type or id, or after shutdown.
	 */
	public synchronized ProvisioningNode getNode(String type, String id) {
		Map<String, ProvisioningNode> typeNodes = nodes == null ? null : nodes
				.get(type);
		return typeNodes == null ? null : typeNodes.get(id);
	}

	/**
	 * Scans every type; matches are the cached instances themselves, in hash-map order.
	 */
	public synchronized List<ProvisioningNode> getNodes(
			ProvisioningDataPredicate predicate) {
		List<ProvisioningNode> matches = new LinkedList<ProvisioningNode>();
		if (nodes != null)
			for (Map<String, ProvisioningNode> nodeSet : nodes.values()) {
				for (ProvisioningNode node : nodeSet.values()) {
					if (predicate.nodeMatches(node))
						matches.add(node);
				}
			}
		return matches;
	}

	/**
	 * Copies both map levels so callers can iterate without the lock, but the ProvisioningNode
	 * objects are shared with the cache.
	 */
	public synchronized Map<String, Map<String, ProvisioningNode>> getNodeSet() {
		if (nodes == null)
			return null;
		Map<String, Map<String, ProvisioningNode>> ns = new HashMap<String, Map<String, ProvisioningNode>>();
		for (Entry<String, Map<String, ProvisioningNode>> typeEntry : nodes
				.entrySet()) {
			Map<String, ProvisioningNode> typeNodes = new HashMap<String, ProvisioningNode>();
			typeNodes.putAll(typeEntry.getValue());
			ns.put(typeEntry.getKey(), typeNodes);
		}
		return ns;
	}

	/**
	 * lastFullUpdate is zeroed so that, if the resubscription fails, the fallback query in
	 * subscribe runs at once instead of waiting for freshness to expire.
	 */
	public synchronized void reload() {
		lgr.trace("reload()");
		cancelScheduledTask();
		if (active) {
			lastFullUpdate = 0;
			subscribe();
		}
	}

	/**
	 * Repeats cancel(false) until it succeeds or the task is done, so a task already running
	 * finishes rather than being interrupted.
	 */
	protected void cancelScheduledTask() {
		synchronized (scheduledTaskLock) {
			while ((scheduledTask != null) && (!scheduledTask.isDone())
					&& (!scheduledTask.cancel(false)))
				;
			scheduledTask = null;
		}
	}

	/**
	 * On success the next reload is scheduled; on failure the earlier of the next query retry and
	 * the next resubscription is scheduled.
	 */
	protected synchronized void retryQuery() {
		lgr.trace("retryQuery() called");
		if (!active)
			return;
		try {
			query();
			scheduleReload();
		} catch (ProvisioningQueryFailed e) {
			lgr.warn("Provisioning query failed.", e);
			/*
			 * Schedule resubscribe at next refresh or query retry, whichever is
			 * earlier.
			 */
			long now = System.currentTimeMillis();
			long queryRetryDelay = lastQueryAttempt + queryRetryInterval - now;
			long resubscribeDelay = lastSubscriptionAttempt + refreshInterval
					- now;
			// Example: query just set lastQueryAttempt, so queryRetryDelay is about 120000; with
			// the subscription 3000000 ms old and refreshInterval 21600000, resubscribeDelay is
			// 18600000 and a query retry wins. Were the subscription 21550000 ms old,
			// resubscribeDelay 50000 would win and a resubscribe is scheduled.
			if ((refreshInterval > 0)
					&& ((queryRetryInterval <= 0) || (queryRetryDelay >= resubscribeDelay))) {
				lgr.debug("scheduling reload in " + resubscribeDelay + " ms");
				scheduleSubscribeRetry(resubscribeDelay);
			}
			else if (queryRetryInterval > 0) {
				lgr.debug("scheduling query retry in " + queryRetryDelay
						+ " ms");
				scheduleQueryRetry(queryRetryDelay);
			}
		}
	}

	/**
	 * The delay counts from lastSubscriptionAttempt, so time spent subscribing and querying is
	 * subtracted; a negative delay makes the executor run reload immediately.
	 */
	protected void scheduleReload() {
		synchronized (scheduledTaskLock) {
			if (active) {
				if (refreshInterval > 0) {
					cancelScheduledTask();
					scheduledTask = executor.schedule(new Runnable() {
						@Override
						public void run() {
							reload();
						}
					}, lastSubscriptionAttempt + refreshInterval
							- System.currentTimeMillis(),
							TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * Replaces any pending task with one subscribe attempt after delay.
	 */
	protected void scheduleSubscribeRetry(long delay) {
		synchronized (scheduledTaskLock) {
			if (active) {
				cancelScheduledTask();
				scheduledTask = executor.schedule(new Runnable() {
					@Override
					public void run() {
						subscribe();
					}
				}, delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Replaces any pending task with one retryQuery after delay.
	 */
	protected void scheduleQueryRetry(long delay) {
		synchronized (scheduledTaskLock) {
			if (active) {
				cancelScheduledTask();
				scheduledTask = executor.schedule(new Runnable() {
					@Override
					public void run() {
						retryQuery();
					}
				}, delay, TimeUnit.MILLISECONDS);
			}
		}
	}

	/**
	 * Walks the element and its element descendants depth first, registering each under its tag
	 * name and idAttribute value, with its parent set to the node built for the enclosing element.
	 */
	protected void parseNode(Node n, ProvisioningNode parent,
			Map<String, Map<String, ProvisioningNode>> nodes) {
		/*
		 * Create a ProvisioningNode for this element
		 */
		ProvisioningNode pn = new ProvisioningNode(n.getNodeName());
		pn.setParent(parent);

		/*
		 * Parse attributes.
		 */
		NamedNodeMap attrs = n.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node an = attrs.item(i);
			String name = an.getNodeName();
			String val = an.getNodeValue();
			pn.addAttribute(name, val);
			if (name.equals(idAttribute)) {
				pn.setId(val);
			}
		}

		/*
		 * Insert into node database
		 */
		Map<String, ProvisioningNode> typeNodes = nodes.get(pn.getType());
		if (typeNodes == null) {
			typeNodes = new HashMap<String, ProvisioningNode>();
			nodes.put(pn.getType(), typeNodes);
		}
		// A later element with the same type and id replaces the earlier one; an element lacking
		// idAttribute never has setId called.
		typeNodes.put(pn.getId(), pn);

		/*
		 * Process children.
		 */
		for (Node child = n.getFirstChild(); child != null; child = child
				.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE)
				parseNode(child, pn, nodes);
		}
	}

	/**
	 * Sends the configured query, parses the XML reply and swaps in a whole new cache. Connector
	 * errors, empty replies, unparsable XML, a root other than result and an error first child all
	 * surface as ProvisioningQueryFailed.
	 */
	protected void query() throws ProvisioningQueryFailed {
		lgr.trace("query(" + xpath + ")");

		if (!active)
			return;

		// Recorded before the request, so retry delays count from when the attempt began.
		lastQueryAttempt = System.currentTimeMillis();

		String response;
		try {
			response = configAgent.query(xpath, attributes, realm);
		} catch (Exception e1) {
			throw new ProvisioningQueryFailed(e1);
		}

		lgr.info("Response from config agent is: {}", response);

		if (StringUtils.isEmpty(response))
			throw new ProvisioningQueryFailed("Empty response.");

		Document responseDoc;
		try {
			responseDoc = xmlParser.parse(new InputSource(
					new ByteArrayInputStream(response.getBytes("utf-8"))));
		} catch (Exception e) {
			throw new ProvisioningQueryFailed(e);
		}

		Node n = responseDoc.getFirstChild();

		// Skips non-element nodes such as comments before the root element.
		while ((n != null) && (n.getNodeType() != Node.ELEMENT_NODE))
			n = n.getNextSibling();

		if (!n.getNodeName().equals("result"))
			throw new ProvisioningQueryFailed("Unexpected root element: "
					+ n.getNodeName());

		n = n.getFirstChild();

		while ((n != null) && (n.getNodeType() != Node.ELEMENT_NODE))
			n = n.getNextSibling();

		// The first element inside result decides between an error reply and data.
		if ((n != null) && (n.getNodeName().equals("error"))) {
			throw new ProvisioningQueryFailed(response);
		}

		Map<String, Map<String, ProvisioningNode>> newNodes = new HashMap<String, Map<String, ProvisioningNode>>();

		// Each top-level element under result becomes a root node with no parent; an empty result
		// yields an empty cache.
		if (n != null) {
			while (n != null) {
				if (n.getNodeType() == Node.ELEMENT_NODE)
					parseNode(n, null, newNodes);
				n = n.getNextSibling();
			}
		}

		synchronized (this) {
			// Rechecked because shutdown clears active without taking this lock, so a request that
			// finishes afterwards must not refill the cache.
			if (active) {
				Map<String, Map<String, ProvisioningNode>> oldNodeSet = nodes;
				nodes = newNodes;

				lastFullUpdate = System.currentTimeMillis();

				if (!initializing) {
					// Listeners get a copy of the new maps, while oldNodeSet is the replaced map
					// itself, which this class no longer changes.
					newNodes = getNodeSet();
					dispatchRefreshNotification(newNodes, oldNodeSet);
				}
			}
		}
	}

	/**
	 * Releases any current subscription, picks a connector for realm, subscribes, runs a full
	 * query and schedules the next reload. A query failure keeps the subscription and schedules a
	 * query retry; any other failure clears subscriptionId, schedules a resubscribe and may query
	 * without a subscription.
	 */
	protected synchronized void subscribe() {
		lgr.trace("subscribe(" + xpath + ") called.");

		if (!active)
			return;

		lastSubscriptionAttempt = System.currentTimeMillis();
		try {
			if (subscriptionId != null)
				ns.unsubscribe(subscriptionId);
			if (nsr != null)
				ns = nsr.getNsConnector(realm);
			if (ns == null)
				throw new Exception("No NS connector found for realm " + realm);

			subscriptionId = ns.subscribe(xpath, attributes, this);
			lgr.debug("subscription " + subscriptionId
					+ " established for " + xpath);

			query();

			scheduleReload();
		} catch (ProvisioningQueryFailed e) {
			lgr.warn("Provisioning query failed. Will retry in "
					+ queryRetryInterval + " ms.", e);
			notifyAll();
			if (queryRetryInterval > 0)
				scheduleQueryRetry(queryRetryInterval);
		} catch (Exception e) {
			lgr.warn("Subscription failed. Retry in "
					+ subscriptionRetryInterval + " ms", e);
			
			subscriptionId = null;

			if (subscriptionRetryInterval > 0)
				scheduleSubscribeRetry(subscriptionRetryInterval);

			/*
			 * Delay query if data is fresh when subscription fails.  Otherwise,
			 * query now.
			 */
			long delay = lastFullUpdate + unsubscribedRefreshInterval
					- System.currentTimeMillis();
			// Example: with the last full update 600000 ms ago, delay is 3600000 - 600000 =
			// 3000000, not under 120000, so no query runs; after reload zeroes lastFullUpdate the
			// delay is far negative and the query runs.
			if (delay < subscriptionRetryInterval) {
				try {
					query();
				} catch (ProvisioningQueryFailed e1) {
					lgr.warn("Provisioning query failed.", e1);
					notifyAll();
				}
			}
		}
	}

	/**
	 * Queues the update on serializer, the queue that shutdown flushes, instead of applying it
	 * directly; processUpdateNotification rechecks active when it runs.
	 */
	@Override
	public void handleUpdateNotification(
			final UpdateNotificationDocument.UpdateNotification update) throws Exception {
		serializer.queueTask(new Runnable() {
			@Override
			public void run() {
				processUpdateNotification(update);
			}

		});
	}

	/**
	 * Applies node updates in array order. ADD replaces any entry with the same type and id;
	 * UPDATE changes the cached node's attributes in place and skips unknown nodes; REMOVE
	 * notifies only if an entry was actually removed.
	 */
	protected synchronized void processUpdateNotification(
			UpdateNotificationDocument.UpdateNotification update) {
		if (!active)
			return;

		for (NodeUpdateDocument.NodeUpdate nodeUpdate : update.getNodeUpdateArray()) {
			if (nodeUpdate.getUpdateType() == NotificationUpdateType.ADD) {
				ProvisioningNode node = new ProvisioningNode(
						nodeUpdate.getNodeType());
				node.setId(nodeUpdate.getNodeId());
				for (AttributeUpdateDocument.AttributeUpdate attrUpdate : nodeUpdate
						.getAttributeUpdateArray()) {
					node.addAttribute(attrUpdate.getName(),
							attrUpdate.getNewValue());
				}
				if (!nodes.containsKey(node.getType()))
					nodes.put(node.getType(),
							new HashMap<String, ProvisioningNode>());
				nodes.get(node.getType()).put(node.getId(), node);
				// Listeners receive a new ProvisioningNode built from the cached one, not the
				// instance that later updates change.
				dispatchAddNotification(new ProvisioningNode(node));
			} else if (nodeUpdate.getUpdateType() == NotificationUpdateType.UPDATE) {
				ProvisioningNode node = getNode(nodeUpdate.getNodeType(),
						nodeUpdate.getNodeId());
				if (node == null)
					continue;
				// Taken before the attribute changes so listeners see both the old and new state.
				ProvisioningNode oldNode = new ProvisioningNode(node);
				for (AttributeUpdateDocument.AttributeUpdate attrUpdate : nodeUpdate
						.getAttributeUpdateArray()) {
					node.addAttribute(attrUpdate.getName(),
							attrUpdate.getNewValue());
				}
				dispatchUpdateNotification(new ProvisioningNode(node), oldNode);
			} else if (nodeUpdate.getUpdateType() == NotificationUpdateType.REMOVE) {
				Map<String, ProvisioningNode> typeNodes = nodes.get(nodeUpdate.getNodeType());
				ProvisioningNode oldNode = typeNodes == null ? null : typeNodes
						.remove(nodeUpdate.getNodeId());
				// The removed instance itself is handed out, since the cache no longer holds it.
				if (oldNode != null)
					dispatchDeleteNotification(oldNode);
			}
		}
	}

	/**
	 * Queues one nodeAdded call per listener on that listener's serializer; listeners added later
	 * do not get it.
	 */
	protected void dispatchAddNotification(final ProvisioningNode node) {
		synchronized (listeners) {
			for (Entry<ProvisioningDataListener, TaskSerializer> listener : listeners
					.entrySet()) {
				final ProvisioningDataListener l = listener.getKey();
				listener.getValue().queueTask(new Runnable() {
					@Override
					public void run() {
						l.nodeAdded(node);
					}
				});
			}
		}
	}

	/**
	 * Same fan-out as dispatchAddNotification, carrying both new and old node.
	 */
	protected void dispatchUpdateNotification(final ProvisioningNode node,
			final ProvisioningNode oldNode) {
		synchronized (listeners) {
			for (Entry<ProvisioningDataListener, TaskSerializer> listener : listeners
					.entrySet()) {
				final ProvisioningDataListener l = listener.getKey();
				listener.getValue().queueTask(new Runnable() {
					@Override
					public void run() {
						l.nodeUpdated(node, oldNode);
					}
				});
			}
		}
	}

	protected void dispatchDeleteNotification(final ProvisioningNode node) {
		synchronized (listeners) {
			for (Entry<ProvisioningDataListener, TaskSerializer> listener : listeners
					.entrySet()) {
				final ProvisioningDataListener l = listener.getKey();
				listener.getValue().queueTask(new Runnable() {
					@Override
					public void run() {
						l.nodeDeleted(node);
					}
				});
			}
		}
	}

	/**
	 * The same newNodeSet map goes to every listener, so one listener changing it would affect the
	 * others.
	 */
	protected void dispatchRefreshNotification(
			final Map<String, Map<String, ProvisioningNode>> newNodeSet,
			final Map<String, Map<String, ProvisioningNode>> oldNodeSet) {
		synchronized (listeners) {
			for (Entry<ProvisioningDataListener, TaskSerializer> listener : listeners
					.entrySet()) {
				final ProvisioningDataListener l = listener.getKey();
				listener.getValue().queueTask(new Runnable() {
					@Override
					public void run() {
						l.nodeSetRefreshed(newNodeSet, oldNodeSet);
					}
				});
			}
		}
	}

	/**
	 * Throws a plain Exception with the message when condition is false; unlike the assert keyword
	 * it runs whatever the JVM flags.
	 */
	private static void myAssert(boolean condition, String message)
			throws Exception {
		if (!condition)
			throw new Exception(message);
	}
}
