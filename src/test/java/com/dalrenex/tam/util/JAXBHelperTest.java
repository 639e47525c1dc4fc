/*
 * Round-trips each message kind through its text form and back: a state-change event built from
 * four values and parsed from UTF-8 bytes, a notification server message holding an unsubscribe,
 * an empty config agent message through both ConfigAgentJaxbHelper and JAXBHelper, and a subscribe
 * document through its Factory. A value that comes back unchanged shows that writing and reading
 * agree.
 */
package com.dalrenex.tam.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dalrenex.aha.gen.state.EventEntity;
import com.dalrenex.aha.gen.state.StateChangeEvent;
import com.dalrenex.provisioning.configagent.ConfigAgentMessageType;
import com.dalrenex.provisioning.configagent.impl.ConfigAgentMessageImpl;
import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.provisioning.notificationserver.impl.NotificationServerMessageImpl;
import com.dalrenex.provisioning.notificationserver.impl.UnsubscribeTypeImpl;
import com.dalrenex.tam.config.ConfigAgentJaxbHelper;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.junit.Test;
import org.xml.sax.InputSource;

public class JAXBHelperTest {

	@Test
	public void messagesComeBackFromTheirText() throws Exception {
		String xml = JAXBHelper.createStateChangeEvent("group-7", "ent-1", "team", "refresh");
		StateChangeEvent sce = JAXBHelper.getStateChangeEvent(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// The event built from one set of values is read back with one entity at index 0.
		EventEntity entity = (EventEntity) sce.getEventEntity().get(0);
		assertEquals("group-7", entity.getId());
		assertEquals("ent-1", entity.getEnterpriseId());
		assertEquals("team", entity.getType());
		assertEquals("refresh", entity.getCommand());

		NotificationServerMessage msg = new NotificationServerMessageImpl();
		// The nested unsubscribe must exist before its subscription id can be set through the
		// getter.
		msg.setUnsubscribe(new UnsubscribeTypeImpl());
		msg.getUnsubscribe().setSubscriptionId("sub-42");
		String nsXml = JAXBHelper.getNotificationServerMessageAsString(msg);
		NotificationServerMessage back = JAXBHelper.getNotificationServerMessage(new InputSource(new StringReader(nsXml)));
		assertEquals("sub-42", back.getUnsubscribe().getSubscriptionId());

		// An empty message carries no values, so only a non-null parse result is checked.
		String caXml = ConfigAgentJaxbHelper.getConfigAgentAsString(new ConfigAgentMessageImpl());
		assertNotNull(ConfigAgentJaxbHelper.getConfigAgent(new InputSource(new StringReader(caXml))));
		ConfigAgentMessageType ca = JAXBHelper.getConfigAgent(new InputSource(new StringReader(JAXBHelper.getConfigAgentAsString(new ConfigAgentMessageImpl()))));
		assertNotNull(ca);

		NotificationServerMessageDocument doc = NotificationServerMessageDocument.Factory.newInstance();
		doc.addNewNotificationServerMessage().addNewSubscribe().setPath("/site[@id='1']");
		// The path holds brackets, quotes and an at sign, which must survive the text round trip.
		NotificationServerMessageDocument parsed = NotificationServerMessageDocument.Factory.parse(doc.xmlText());
		assertEquals("/site[@id='1']", parsed.getNotificationServerMessage().getSubscribe().getPath());
	}
}
