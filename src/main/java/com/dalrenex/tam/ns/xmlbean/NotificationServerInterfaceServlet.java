/*
 * Receives update notifications pushed over HTTP, with GET and POST handled the same way, and
 * replies with an XML message document. The request body is read as text, parsed as a
 * notification-server message and passed to NotificationManager.handleUpdateNotification, which
 * looks up the subscription and queues its callback. The reply holds a success element, or an
 * error element with code 1 when no subscription or callback matches and code 2 for any other
 * failure.
 */
package com.dalrenex.tam.ns.xmlbean;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.tam.ns.SubscriptionNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet implementation class NotificationServer
 */
public class NotificationServerInterfaceServlet extends HttpServlet 
{
	private static final long serialVersionUID = 1L;
	private static Logger lgr = LoggerFactory.getLogger(NotificationServerInterfaceServlet.class);
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#HttpServlet()
	 */
	public NotificationServerInterfaceServlet() 
	{
		super();
	}
	
	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
		throws ServletException, IOException 
	{
		handleRequest(request,response);
	}

	/* (non-Java-doc)
	 * @see javax.servlet.http.HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		handleRequest(request,response);
	}
	
	private void handleRequest(HttpServletRequest request, HttpServletResponse response) 
			throws IOException
	{
		if (lgr.isDebugEnabled()) 
			lgr.debug("Got a Notification from " + request.getRemoteAddr());
		
		// Declared outside the try so the catch blocks can log the body; it is assigned before any
		// read, so after a read error they log the part read so far.
		StringBuilder builder = null;
		
		NotificationServerMessageDocument respMsg = null;
		try 
		{
			builder = new StringBuilder();
			
			// Uses the character encoding the request declares, or UTF-8 when it declares none.
			BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(),
					request.getCharacterEncoding() != null ? request.getCharacterEncoding() : "UTF-8"));
			if (lgr.isTraceEnabled()) lgr.trace("Starting to read from the input stream");
			String line = null;
			while ((line = reader.readLine()) != null) 
			{
				if (lgr.isTraceEnabled()) lgr.trace("Just read line --> " + line);
				// readLine drops line terminators, so each line gets a '\n' back; CRLF bodies end
				// up with LF endings and a trailing newline.
				builder.append(line).append('\n');
			}
			if (lgr.isTraceEnabled()) lgr.trace("Read XML " + builder.toString());
			
			NotificationServerMessageDocument nsMsg = 
				NotificationServerMessageDocument.Factory.parse(builder.toString());
			
			// Invoke the NotificationManager with the notification received.
			if (lgr.isDebugEnabled()) lgr.debug("Invoking the Notification Manager with message " + nsMsg.xmlText());
			// The callback runs later on the manager's thread pool, so a success reply means only
			// that the update was matched and queued, not that the subscriber handled it.
			NotificationManager.handleUpdateNotification(nsMsg);
			if (lgr.isDebugEnabled()) lgr.debug("Notification Manager notified. Returning the response.");
			
			respMsg = getSuccessResponse();
		}
		catch (SubscriptionNotFoundException e) 
		{
			lgr.error("Subscription not found while handling notification for msg \n " + 
					builder.toString(),
						e);
			// Code 1 marks an unknown subscription id, or one that has no callback.
			respMsg = getErrorResponse(1,e.getMessage());
		}
		catch (Exception e) 
		{
			lgr.error("Error while processing msg \n " + 
					builder.toString(),
						e);
			// Code 2 covers everything else, such as a body that does not parse or a stream read
			// error.
			respMsg = getErrorResponse(2,e.getMessage());
		}
		finally
		{
			// respMsg is null only when an Error rather than an Exception escapes, and then no
			// body is written; the HTTP status is never set here, so error replies are flagged
			// only in the XML.
			if (respMsg != null)
				response.getWriter().println(respMsg.xmlText());
		}
	}
	
	/**
	 * The message comes from the exception and may be null.
	 */
	private NotificationServerMessageDocument getErrorResponse(int errCode,String errMsg)
	{
		NotificationServerMessageDocument msgDoc = NotificationServerMessageDocument.Factory.newInstance();
		msgDoc.addNewNotificationServerMessage();
		msgDoc.getNotificationServerMessage().addNewError();
		msgDoc.getNotificationServerMessage().getError().setCode(errCode);
		msgDoc.getNotificationServerMessage().getError().setMessage(errMsg);
		
		return msgDoc;
	}
	
	private NotificationServerMessageDocument getSuccessResponse()
	{
		NotificationServerMessageDocument msgDoc = NotificationServerMessageDocument.Factory.newInstance();
		msgDoc.addNewNotificationServerMessage();
		msgDoc.getNotificationServerMessage().addNewSuccess();
		
		return msgDoc;
	}
}
