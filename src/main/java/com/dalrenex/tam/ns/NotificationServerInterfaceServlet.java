/*
 * Receives update notifications from notification servers over GET or POST and answers each with
 * an XML reply. The body is read fully as text, unmarshalled with JAXB into a
 * NotificationServerMessage and passed to NotificationManager.handleUpdateNotification, which only
 * queues the listener callback. The reply is marshalled from the same message model: a success
 * element, or an error element with code 1 for an unknown subscription and code 2 for any other
 * failure. One JAXBContext, built on first use, serves both directions.
 */
package com.dalrenex.tam.ns;

import com.dalrenex.provisioning.notificationserver.ErrorType;
import com.dalrenex.provisioning.notificationserver.NotificationServerMessage;
import com.dalrenex.provisioning.notificationserver.SuccessType;
import com.dalrenex.provisioning.notificationserver.impl.ErrorTypeImpl;
import com.dalrenex.provisioning.notificationserver.impl.NotificationServerMessageImpl;
import com.dalrenex.provisioning.notificationserver.impl.SuccessTypeImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.sax.SAXSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This servlet accepts calls from notification servers.
 */

public class NotificationServerInterfaceServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private static Logger lgr = LoggerFactory
			.getLogger("com.dalrenex.tam.ns.NotificationServerInterfaceServlet");
	/**
	 * Built from the package name by whichever helper runs first, then reused for every later
	 * request.
	 */
	private static volatile JAXBContext nsContext;

	/**
	 * GET and POST take the same path, so a server may deliver a notification either way.
	 */
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		handleRequest(request, response);
	}

	private void handleRequest(HttpServletRequest request,
			HttpServletResponse response) throws IOException {
		if (lgr.isDebugEnabled())
			lgr.debug("Got a Notification from " + request.getRemoteAddr());
		// Stays null only if something other than an Exception escapes the try; then finally
		// writes no body.
		NotificationServerMessage respMsg = null;

		try {
			// Uses UTF-8 when the request declares no charset; because parsing later reads from a
			// String, any encoding named in the XML declaration does not change how these bytes
			// are decoded.
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					request.getInputStream(), request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8"));
			if (lgr.isTraceEnabled())
				lgr.trace("Starting to read from the input stream");
			String line = null;
			StringBuilder builder = new StringBuilder();
			while ((line = reader.readLine()) != null) {
				if (lgr.isTraceEnabled())
					lgr.trace("Just read line --> " + line);
				// readLine drops line terminators, so each line gets '\n' back; a CRLF body
				// becomes LF-only, which XML parsing treats the same.
				builder.append(line).append('\n');
			}

			if (lgr.isTraceEnabled())
				lgr.trace("Read XML " + builder.toString());

			NotificationServerMessage nsMsg = getNotificationServerMessage(new InputSource(
					new StringReader(builder.toString())));
			if (lgr.isDebugEnabled())
				lgr.debug("Invoking the Notification Manager with message "
						+ nsMsg);
			// Returns once the callback is queued, so a success reply means the notification was
			// accepted, not yet handled by the listener.
			NotificationManager.handleUpdateNotification(nsMsg);
			if (lgr.isDebugEnabled())
				lgr.debug("Notification Manager notified. Returning the response.");
			respMsg = getSuccessResponse();

		} catch (SubscriptionNotFoundException e) {
			lgr.error("Subscription not found while handling notification", e);
			// Code 1 means the subscription id is unknown here or has no callback; code 2 below
			// covers XML errors and anything else thrown.
			respMsg = getErrorResponse(1, e.getMessage());
		} catch (Exception e) {
			lgr.error("Error while parsing the XML:", e);
			respMsg = getErrorResponse(2, e.getMessage());
		} finally {
			if (respMsg != null)
				sendResponse(response, respMsg);
		}
	}

	private NotificationServerMessage getErrorResponse(int errCode,
			String errMsg) {
		NotificationServerMessage msg = new NotificationServerMessageImpl();
		ErrorType err = new ErrorTypeImpl();
		err.setCode(errCode);
		err.setMessage(errMsg);
		msg.setError(err);

		return (msg);
	}

	private NotificationServerMessage getSuccessResponse() {
		NotificationServerMessage msg = new NotificationServerMessageImpl();
		SuccessType st = new SuccessTypeImpl();
		msg.setSuccess(st);

		return (msg);
	}

	private void sendResponse(HttpServletResponse response,
			NotificationServerMessage msg) throws IOException {
		try {
			String xmlStr = getNotificationServerMessageAsString(msg);
			// println adds a line separator after the XML.
			response.getWriter().println(xmlStr);
		} catch (JAXBException e1) {
			// A marshalling failure becomes the cause of an IOException, so sendResponse throws
			// only IOException.
			IOException ioe = new IOException();
			ioe.initCause(e1);
			throw ioe;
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
			InputSource src) throws JAXBException, ParserConfigurationException, SAXException {
		if (nsContext == null) {
			nsContext = JAXBContext
					.newInstance("com.dalrenex.provisioning.notificationserver");
		}
		// refuse DOCTYPEs so the incoming XML cannot pull in external entities
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// A fresh namespace-aware factory is made per call, so JAXB can match the namespaced
		// elements.
		XMLReader xmlReader = spf.newSAXParser().getXMLReader();

		Unmarshaller unmarshaller = nsContext.createUnmarshaller();

		// Going through the configured XMLReader, instead of handing the InputSource to JAXB
		// directly, is what makes the DOCTYPE setting apply.
		return ((NotificationServerMessage) unmarshaller.unmarshal(new SAXSource(xmlReader, src)));
	}
	private NotificationServerMessage getNotificationServerMessage(
			InputStream src) throws JAXBException {
		if (nsContext == null) {
			nsContext = JAXBContext
					.newInstance("com.dalrenex.provisioning.notificationserver");
		}
		Unmarshaller unmarshaller = nsContext.createUnmarshaller();

		return ((NotificationServerMessage) unmarshaller.unmarshal(src));
	}

}
