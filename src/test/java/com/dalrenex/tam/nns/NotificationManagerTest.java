/*
 * Tests the instance-based NotificationManager in the nns package. The first test lets init read
 * the server mappings from the config agent and map enterprise 100 to the notification server,
 * subscribes, feeds updateReceived a known and an unknown subscription id, and unsubscribes. The
 * second skips init, puts the url of a server that answers unsubscriptions with 204 into the
 * enterprise map by hand, and checks the unsubscription is still confirmed.
 */
package com.dalrenex.tam.nns;

import static org.junit.Assert.assertEquals;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NotificationManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Polled without waiting, so the tests expect subscribe and unsubscribe to have called back
	 * before they return; an empty queue gives null and the substring call fails.
	 */
	BlockingQueue<String> events = new LinkedBlockingQueue<String>();

	@Test
	public void subscribesDispatchesUpdatesAndUnsubscribes() throws Exception {
		int port = TestServers.freePort();
		// No elements besides the server mapping, which names enterprise 100 on localhost at this
		// port.
		TestServers.standIn(tmp.newFile(), port, "");
		NotificationManager manager = new NotificationManager();
		manager.setConfigAgentUrl("http://localhost:" + port + "/config-agent");
		manager.setNotificationUrl("http://localhost:1/unused");
		manager.init();
		assertEquals("http://localhost:" + port + "/notification-server", manager.getEntServerMap().get("100"));

		manager.subscribe("100", "/queue", "*", callback);
		String id = events.poll().substring("subscribed ".length());

		// A known id gives a success element with no child nodes and dispatches entityChanged to
		// the callback.
		assertEquals(0, manager.updateReceived(update(id)).getNotificationServerMessage().getSuccess().getDomNode().getChildNodes().getLength());
		assertEquals("changed " + id, events.poll());
		// An unknown id gives an error with code 1 and no callback.
		assertEquals(1, manager.updateReceived(update("unknown")).getNotificationServerMessage().getError().getCode());

		manager.unsubscribe(id);
		assertEquals("unsubscribed " + id, events.poll());
	}

	@Test
	public void anUnsubscriptionAnsweredWithNoContentIsConfirmed() throws Exception {
		NotificationManager manager = new NotificationManager();
		manager.getEntServerMap().put("100", TestServers.noContentServer());
		manager.subscribe("100", "/queue", "*", callback);
		String id = events.poll().substring("subscribed ".length());
		manager.unsubscribe(id);
		assertEquals("unsubscribed " + id, events.poll());
	}

	NotificationCallback callback = new NotificationCallback() {
		public void entityChanged(NotificationServerMessageDocument msg) {
			events.add("changed " + msg.getNotificationServerMessage().getUpdateNotification().getSubscriptionId());
		}

		public void subscribed(String subscriptionId) {
			events.add("subscribed " + subscriptionId);
		}

		public void unsubscribed(String subscriptionId) {
			events.add("unsubscribed " + subscriptionId);
		}
	};

	/**
	 * Builds a message holding only an update notification with the given subscription id.
	 */
	static NotificationServerMessageDocument update(String id) {
		NotificationServerMessageDocument doc = NotificationServerMessageDocument.Factory.newInstance();
		doc.addNewNotificationServerMessage().addNewUpdateNotification().setSubscriptionId(id);
		return doc;
	}
}
