package com.dalrenex.tam.ns.xmlbean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalrenex.TestServers;
import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationServer.SubscribeDocument;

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
		NotificationManager.setNotificationServerUrl("7", "http://localhost:" + port + "/notification-server");

		NotificationServerMessageDocument doc = NotificationServerMessageDocument.Factory.newInstance();
		SubscribeDocument.Subscribe s = doc.addNewNotificationServerMessage().addNewSubscribe();
		s.setPath("/queue");
		s.setAttributeList("*");
		s.setNotifyUrl("http://localhost:" + callbackPort + "/ns");
		NotificationManager.subscribe("7", doc, new NotificationCallback() {
			public void entityChanged(NotificationServerMessageDocument nDoc) {
				events.add("changed " + nDoc.getNotificationServerMessage().getUpdateNotification().getNodeUpdateArray(0).getAttributeUpdateArray(0).getNewValue());
			}

			public void unsubscribed(String subscriptionId) {
				events.add("unsubscribed " + subscriptionId);
			}

			public void subscribed(String subscriptionId) {
				events.add("subscribed " + subscriptionId);
			}
		});
		String id = registered(next());

		TestServers.writeData(data, port, "<queue id=\"q1\" name=\"Sales EMEA\"/>");
		assertEquals("changed Sales EMEA", next());

		NotificationManager.resubscribeAll("7");
		String newId = registered(next());
		assertNotEquals(id, newId);
		NotificationManager.unsubscribe("7", newId);
		assertEquals("unsubscribed " + newId, next());

		String answer = TestServers.postUpdate("http://localhost:" + callbackPort + "/ns", id);
		assertTrue(answer, answer.contains("code>1</"));
	}

	static String registered(String event) throws InterruptedException {
		return TestServers.registered(event, NotificationManager::getSubscriptions);
	}

	String next() throws InterruptedException {
		return events.poll(10, TimeUnit.SECONDS);
	}
}
