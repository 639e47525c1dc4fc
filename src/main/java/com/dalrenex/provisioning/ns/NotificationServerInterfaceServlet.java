/*
 * Receives notification-server callbacks over GET or POST and parses the body as a
 * notification-server message. Its update notification goes to the handler registered for its
 * subscription id, or to NotificationManager when none is registered. Each request gets an XML
 * reply: either a success element, or an error with code 1 for an unknown subscription and code 2
 * for any other exception.
 */
package com.dalrenex.provisioning.ns;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationServer.UpdateNotificationDocument;
import com.dalrenex.tam.ns.SubscriptionNotFoundException;
import com.dalrenex.tam.ns.xmlbean.NotificationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationServerInterfaceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger lgr = LoggerFactory.getLogger(NotificationServerInterfaceServlet.class);
	
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleRequest(req, resp);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		handleRequest(req, resp);
	}
	
	private void handleRequest(HttpServletRequest req, HttpServletResponse resp)
			throws IOException {

		if(lgr.isDebugEnabled())
		    lgr.debug("Got a Notification from " + req.getRemoteAddr());
		
		StringBuilder builder = null;
		NotificationServerMessageDocument respMsg = null;
		try {
			 builder = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					req.getInputStream(), req.getCharacterEncoding() != null ? req.getCharacterEncoding() : "UTF-8"));
			if(lgr.isTraceEnabled())
			    lgr.trace("Starting to read from the input stream");
			
			String line = null;
			while ((line = reader.readLine()) != null) {
				if(lgr.isTraceEnabled())
				    lgr.trace("Just read line --> " + line);
				
				// readLine strips line endings, so each line is rejoined with a newline before
				// parsing.
				builder.append(line).append('\n');
			}
			if(lgr.isTraceEnabled()) {
			    lgr.trace("Read XML " + builder.toString());
			}
			  
             NotificationServerMessageDocument nsMsg = 
                    NotificationServerMessageDocument.Factory
                            .parse(builder.toString());
			
			// Invoke the Notification Manager Handler to notify all the
			// listening objects.
			 if(lgr.isDebugEnabled())
			     lgr.debug("Invoking the Notification Manager with message " + 
			            nsMsg.xmlText());
			 
			 UpdateNotificationDocument.UpdateNotification notification = nsMsg.getNotificationServerMessage().getUpdateNotification();
                try {
                    // May block while subscribe calls are still in flight, so a notification that
                    // arrives before its own subscription confirmation still reaches the new
                    // handler.
                    NotificationMessageHandler handler = NotificationHandlerRegistry.getHandler(notification.getSubscriptionId());
                    if (handler == null) {
                        // Unknown subscription ids go to NotificationManager. The same route is
                        // taken when a handler throws SubscriptionNotFoundException.
                        NotificationManager.handleUpdateNotification(nsMsg);
                    } else {
                        handler.handleUpdateNotification(notification);
                    }
                } catch (SubscriptionNotFoundException e) {
                    NotificationManager.handleUpdateNotification(nsMsg);
                }
			if(lgr.isDebugEnabled())
			    lgr.debug("Notification Manager notified. Returning the response.");
			
			respMsg = getSuccessResponse();
			
		} catch (SubscriptionNotFoundException e) {
			
			// Reached when the NotificationManager fallback also reports the subscription as
			// unknown; the reply carries error code 1.
			lgr.error("Subscription not found while handling notification for msg \n "
					+ builder.toString(), e);
			
			respMsg = getErrorResponse(1, e.getMessage());

		} catch (Exception e) {
			
			lgr.error("Error while processing msg \n " + builder.toString(), e);
			
			// Parse failures, a message without an update notification and handler errors all end
			// here with code 2.
			respMsg = getErrorResponse(2, e.getMessage());
		} finally {
			// Every path that ends in success or in a catch sets respMsg. It stays null only if an
			// Error escapes, and then no reply is written.
			if(respMsg != null)
				resp.getWriter().println(respMsg.xmlText());
		}
	}
	
	/**
	 * Builds the reply that carries the numeric error code and the exception message.
	 */
	private NotificationServerMessageDocument getErrorResponse(int errCode, String errMsg) {
		NotificationServerMessageDocument msgDoc = NotificationServerMessageDocument.Factory.newInstance();
		msgDoc.addNewNotificationServerMessage();
		msgDoc.getNotificationServerMessage().addNewError();
		msgDoc.getNotificationServerMessage().getError().setCode(errCode);
		msgDoc.getNotificationServerMessage().getError().setMessage(errMsg);
		return msgDoc;
	}
	
	private NotificationServerMessageDocument getSuccessResponse() {
		NotificationServerMessageDocument msgDoc = NotificationServerMessageDocument.Factory.newInstance();
		msgDoc.addNewNotificationServerMessage();
		msgDoc.getNotificationServerMessage().addNewSuccess();
		return msgDoc;
	}
}
