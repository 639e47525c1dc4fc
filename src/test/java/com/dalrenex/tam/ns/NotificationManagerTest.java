/*
 * Tests the static NotificationManager in the ns package, whose subscriptions outlive each test,
 * so every test here uses enterprise ids the others do not. setUp serves one queue q1 named Sales
 * and hosts NotificationServerInterfaceServlet at /ns on a callback port that message() uses as
 * the notify url. Callbacks are turned into labelled strings on the events queue, and registered()
 * waits until getSubscriptions holds the id a subscribed event reported. The tests cover updates,
 * resubscribing, unsubscribing, a caller's own channel and an unsubscription answered with 204.
 */
package com.dalrenex.tam.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.provisioning.notificationserver.impl.NotificationServerMessageImpl;
import com.dalrenex.provisioning.notificationserver.impl.SubscribeTypeImpl;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	int port, callbackPort;
	File data;

	@Before
	public void setUp() throws Exception {
		port = TestServers.freePort();
		callbackPort = TestServers.freePort();
		data = tmp.newFile();
		TestServers.standIn(data, port, "<queue id=\"q1\" name=\"Sales\"/>");
		TestServers.jetty(callbackPort, NotificationServerInterfaceServlet.class, "/ns");
	}

	@Test
	public void subscribesReceivesUpdatesAndUnsubscribes() throws Exception {
		NotificationManager.setNotificationServerUrl("8", "http://localhost:" + port + "/notification-server");
		subscribe("8", "");
		// Strips "subscribed " and blocks until the manager has recorded the id.
		String id = registered(next());

		// Renaming q1 must reach the callback as a change for the first subscription id.
		TestServers.writeData(data, port, "<queue id=\"q1\" name=\"Sales EMEA\"/>");
		assertEquals("changed " + id, next());

		// Resubscribing reports a new subscription through the same callback.
		NotificationManager.resubscribeAll("8");
		String newId = registered(next());
		NotificationManager.unsubscribe("8", newId);
		assertEquals("unsubscribed " + newId, next());

		// The first id is no longer subscribed, so the servlet answers with error code 1; matching
		// "code>1</" works whatever namespace prefix the reply uses.
		String answer = TestServers.postUpdate("http://localhost:" + callbackPort + "/ns", id);
		assertTrue(answer, answer.contains("code>1</"));
	}

	@Test
	public void resubscribeAllKeepsToTheEnterprise() throws Exception {
		NotificationManager.setNotificationServerUrl("9a", "http://localhost:" + port + "/notification-server");
		NotificationManager.setNotificationServerUrl("9b", "http://localhost:" + port + "/notification-server");
		// The labels tell the two enterprises' events apart; substring(2) removes the label before
		// registered() strips the rest.
		subscribe("9a", "a ");
		registered(next().substring(2));
		subscribe("9b", "b ");
		registered(next().substring(2));

		NotificationManager.resubscribeAll("9a");
		assertTrue(next().startsWith("a subscribed "));
		// Resubscribing 9a must raise no event for 9b within a second.
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void resubscribeAndUnsubscribeKeepToTheSubscriptionsServerAndChannel() throws Exception {
		NotificationManager.setNotificationServerUrl("0", "http://localhost:1/unused");
		TestServers.Channel channel = new TestServers.Channel();
		String nsUrl = "http://localhost:" + port + "/notification-server";
		// Passes the server url and a recording channel directly instead of using the enterprise
		// map.
		NotificationManager.subscribe("11", message(), callback(""), nsUrl, channel);
		String id = registered(next());

		NotificationManager.resubscribe("11", id);
		String newId = registered(next());
		// Resubscribing removes the old id from the subscriptions.
		assertFalse(NotificationManager.getSubscriptions().containsKey(id));
		NotificationManager.unsubscribe("11", newId);
		assertEquals("unsubscribed " + newId, next());
		// Subscribe, resubscribe and unsubscribe each post once through the channel to the url the
		// subscription was made with.
		assertEquals(Arrays.asList(nsUrl, nsUrl, nsUrl), channel.urls);
	}

	@Test
	public void anUnsubscriptionAnsweredWithNoContentIsConfirmed() throws Exception {
		NotificationManager.setNotificationServerUrl("0", "http://localhost:1/unused");
		// The url overload without a channel sends through the default http post.
		NotificationManager.subscribe("12", message(), callback(""), TestServers.noContentServer());
		String id = registered(next());
		NotificationManager.unsubscribe("12", id);
		assertEquals("unsubscribed " + id, next());
	}

	void subscribe(String eId, final String label) throws SubscriptionNotFoundException {
		NotificationManager.subscribe(eId, message(), callback(label));
	}

	NotificationServerMessage message() {
		NotificationServerMessage msg = new NotificationServerMessageImpl();
		msg.setSubscribe(new SubscribeTypeImpl());
		msg.getSubscribe().setPath("/queue");
		msg.getSubscribe().setAttributeList("*");
		msg.getSubscribe().setNotifyUrl("http://localhost:" + callbackPort + "/ns");
		return msg;
	}

	/**
	 * Prefixes each event with the label, for example "a subscribed " followed by the id.
	 */
	NotificationCallback callback(final String label) {
		return new NotificationCallback() {
			public void entityChanged(NotificationServerMessage m) {
				events.add(label + "changed " + m.getUpdateNotification().getSubscriptionId());
			}

			public void subscribed(String subscriptionId) {
				events.add(label + "subscribed " + subscriptionId);
			}

			public void unsubscribed(String subscriptionId) {
				events.add(label + "unsubscribed " + subscriptionId);
			}
		};
	}

	static String registered(String event) throws InterruptedException {
		return TestServers.registered(event, NotificationManager::getSubscriptions);
	}

	/**
	 * Returns null after ten seconds with no event.
	 */
	String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}
}
