/*
 * Sends queued subscribe and unsubscribe requests to notification servers, one at a time, on a
 * single loop that never exits. Each request is marshalled to XML and posted either through its
 * own CommonCommunicationIntf or through HttpUtil. On status 200 or 204 the subscription id is
 * taken from the reply, or from the unsubscribe itself, and reported to
 * NotificationManager.notificationServerNotified. Any other status sleeps and requeues the
 * request.
 */
package com.dalrenex.tam.ns;

import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.tam.util.HttpStatus;
import com.dalrenex.tam.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

/**
 * This thread is dedicated to handling send requests to the notification server.
 */
public class NotificationServerMessengerThread extends Thread {

	private static Logger lgr = LoggerFactory
			.getLogger("com.dalrenex.tam.ns.SubscriberThread");
	/**
	 * Unbounded, so sendMessage never blocks; a retried request goes to the tail, behind anything
	 * queued since.
	 */
	private LinkedBlockingQueue<NotificationServerMessageRequest> messageQueue = new LinkedBlockingQueue<NotificationServerMessageRequest>();
	
	/**
	 * Static, so every instance shares it; setContext can supply one before first use, otherwise
	 * it is built lazily.
	 */
	private static JAXBContext nsContext;

	public void sendMessage(NotificationServerMessageRequest nsMsg) {
		messageQueue.add(nsMsg);
	}

	public static void setContext(JAXBContext context) {
		nsContext = context;
	}
	
	
	@Override
	public void run() {
		while (true) {
			try {
				NotificationServerMessageRequest msg = messageQueue.take();

				if (lgr.isInfoEnabled())
					lgr.info("Going to send notification: " + msg);

				String xmlStr = getNotificationServerMessageAsString(msg
						.getNotificationServerMessage());
				String nsUrl = msg.getNotificationServerUrl();

				if (lgr.isDebugEnabled())
					lgr.debug("Sending subscription to url (" + nsUrl
							+ "): " + xmlStr);

				// Starts at 200 because the CommonCommunicationIntf path returns only a body, so
				// any return from postXML counts as success.
				int code = 200;
				String response = null;
				
				if (msg.getCommonCommunicationIntf() != null) {
					response = msg.getCommonCommunicationIntf().postXML(nsUrl, xmlStr);
				} else {
					HttpStatus status = HttpUtil.doHttpXMLPost(nsUrl, new ByteArrayInputStream(
							xmlStr.getBytes("UTF-8")));

					if (lgr.isInfoEnabled())
						lgr.info("Notification Server returned: " + status);
					
					code = status.getCode();
					response = status.getResponse();	
				}
				
				// For 200, and for 204 to a subscribe, the response must parse as a subscription
				// confirmation; an empty or different body throws here.
				if (code == 200
						|| code == 204) {
					// we have tried to subscribe, and succeeded.
					if (lgr.isDebugEnabled())
						lgr.debug("Notification Server returned: "
								+ response);
					// an unsubscription answered with no content keeps its own id
					String subscriptionId = code == 204 && msg.getMessageType() == NotificationManager.MESSAGE_TYPE_UNSUBSCRIBE
							? msg.getNotificationServerMessage().getUnsubscribe().getSubscriptionId()
							: getNotificationServerMessage(new InputSource(new StringReader(response)))
									.getSubscriptionConfirmation().getSubscriptionId();

					NotificationManager.notificationServerNotified(subscriptionId, msg);
				} else {
					// Any other status pauses the whole queue for 3 s, then requeues; this repeats
					// for as long as the server keeps refusing.
					sleep(3000L);
					messageQueue.add(msg);
				}

			} catch (Exception e) {
				// Covers marshalling, posting and reply parsing; the request taken this round is
				// logged and not put back, and the loop goes on.
				lgr.error("Error while subscribing ", e);
			}
		}
	}

	private String getNotificationServerMessageAsString(
			NotificationServerMessage msg) throws JAXBException {
		if (nsContext == null) {
			nsContext = JAXBContext
					.newInstance("com.dalrenex.provisioning.notificationserver");
		}

		StringWriter sw = new StringWriter();

		Marshaller marshaller = nsContext.createMarshaller();

		marshaller.setProperty("jaxb.encoding", "UTF-8");
		marshaller.setProperty("jaxb.formatted.output", Boolean.FALSE);
		marshaller.setProperty("jaxme.xml.declaration", Boolean.TRUE);

		marshaller.marshal(msg, sw);

		return (sw.toString());
	}

	private NotificationServerMessage getNotificationServerMessage(
			InputSource inputSource) throws JAXBException {
		if (nsContext == null) {
			nsContext = JAXBContext
					.newInstance("com.dalrenex.provisioning.notificationserver");
		}
		Unmarshaller unmarshaller = nsContext.createUnmarshaller();

		return ((NotificationServerMessage) unmarshaller.unmarshal(inputSource));
	}

}
