package com.dalrenex.tam.ns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.provisioning.notificationserver.impl.NotificationServerMessageImpl;
import com.dalrenex.provisioning.notificationserver.impl.SubscribeTypeImpl;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Test
	public void subscribesReceivesUpdatesAndUnsubscribes() throws Exception {
		int port = TestServers.freePort(), callbackPort = TestServers.freePort();
		File data = tmp.newFile();
		TestServers.standIn(data, port, "<queue id=\"q1\" name=\"Sales\"/>");
		TestServers.jetty(callbackPort, NotificationServerInterfaceServlet.class, "/ns");
		NotificationManager.setNotificationServerUrl("8", "http://localhost:" + port + "/notification-server");

		NotificationServerMessage msg = new NotificationServerMessageImpl();
		msg.setSubscribe(new SubscribeTypeImpl());
		msg.getSubscribe().setPath("/queue");
		msg.getSubscribe().setAttributeList("*");
		msg.getSubscribe().setNotifyUrl("http://localhost:" + callbackPort + "/ns");
		NotificationManager.subscribe("8", msg, new NotificationCallback() {
			public void entityChanged(NotificationServerMessage m) {
				events.add("changed " + m.getUpdateNotification().getSubscriptionId());
			}

			public void subscribed(String subscriptionId) {
				events.add("subscribed " + subscriptionId);
			}

			public void unsubscribed(String subscriptionId) {
				events.add("unsubscribed " + subscriptionId);
			}
		});
		String id = registered(next());

		TestServers.writeData(data, port, "<queue id=\"q1\" name=\"Sales EMEA\"/>");
		assertEquals("changed " + id, next());

		NotificationManager.resubscribeAll("8");
		String newId = registered(next());
		NotificationManager.unsubscribe("8", newId);
		assertEquals("unsubscribed " + newId, next());

		String answer = TestServers.postUpdate("http://localhost:" + callbackPort + "/ns", id);
		assertTrue(answer, answer.contains("code>1</"));
	}

	/** The id of a "subscribed" event, once the manager has recorded the subscription. */
	static String registered(String event) throws InterruptedException {
		String id = event.substring("subscribed ".length());
		while (!NotificationManager.getSubscriptions().containsKey(id))
			Thread.sleep(10);
		return id;
	}

	String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}
}
