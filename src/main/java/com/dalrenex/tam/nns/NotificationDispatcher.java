/*
 * Hands an incoming update message to the callback stored on its subscription, logging the message
 * text at debug level first.
 */
package com.dalrenex.tam.nns;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationDispatcher {

    private static final Logger lgr = LoggerFactory.getLogger(NotificationDispatcher.class);

    public void dispatchMessage(NotificiationSubscription ns, NotificationServerMessageDocument msg) {
        // The null check guards only the log call; a null msg is still passed on to the callback.
        if (lgr.isDebugEnabled() && msg != null) {
            lgr.debug("Dispatching message: " + msg.xmlText());
        }
        ns.getCallback().entityChanged(msg);

    }

}
