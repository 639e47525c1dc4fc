/*
 * Sends subscribe and unsubscribe requests to a notification server as XML over an HTTP POST and
 * reports the outcome through callbacks. Each public method builds an XMLBeans message from the
 * subscription and posts it through sendMessage. It then copies the subscription id from the
 * reply's confirmation onto the subscription before calling back. Every exception is caught and
 * logged as a warning, so no failure reaches the caller, and a failed request never triggers its
 * callback.
 */
package com.dalrenex.tam.nns;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationServer.SubscribeDocument;
import com.dalrenex.provisioning.notificationServer.UnsubscribeDocument;
import com.dalrenex.tam.util.HttpStatus;
import com.dalrenex.tam.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.apache.xmlbeans.XmlException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationCommunicator {

    private static final Logger lgr = LoggerFactory.getLogger(NotificationCommunicator.class);

    public void sendSubscription(NotificiationSubscription ns, SubscriptionCallback sc) {
        try {
            String xmlStr = getSubscriptionMessage(ns);
            String nsUrl = ns.getNsUrl();
            NotificationServerMessageDocument nsmd = sendMessage(xmlStr, nsUrl);
            // A 204 reply has no body, so nsmd is null and the subscriber is never told. Only a
            // 200 reply carrying a confirmation completes the subscription.
            if (nsmd != null) {
                String subscriptionId = nsmd.getNotificationServerMessage().getSubscriptionConfirmation()
                        .getSubscriptionId();
                ns.setId(subscriptionId);
                sc.subscribed(ns);
            }
        } catch (Exception e) {
            lgr.warn("Exception while subscribing", e);
        }
    }

    public void sendUnsubscription(NotificiationSubscription ns, UnsubscriptionCallback uc) {
        try {
            String xmlStr = getUnsubscriptionMessage(ns);
            String nsUrl = ns.getNsUrl();
            NotificationServerMessageDocument nsmd = sendMessage(xmlStr, nsUrl);
            // Unlike subscribing, the callback below still runs after a 204 reply with no body,
            // and the id then stays as it was.
            if (nsmd != null) {
                String subscriptionId = nsmd.getNotificationServerMessage().getSubscriptionConfirmation()
                        .getSubscriptionId();
                ns.setId(subscriptionId);
            }
            uc.unsubscribed(ns);
        } catch (Exception e) {
            lgr.warn("Exception while unsubscribing", e);
        }
    }

    /**
     * Only the stored subscription id goes into the unsubscribe message.
     */
    private String getUnsubscriptionMessage(NotificiationSubscription ns) {
        NotificationServerMessageDocument nsmd = NotificationServerMessageDocument.Factory.newInstance();

        NotificationServerMessageDocument.NotificationServerMessage nsm = nsmd.addNewNotificationServerMessage();
        UnsubscribeDocument.Unsubscribe unsub = nsm.addNewUnsubscribe();
        unsub.setSubscriptionId(ns.getId());
        return nsmd.xmlText();
    }

    /**
     * The subscription's xpath, attribute list and notification URL become the path, attribute
     * list and notify URL of the subscribe element.
     */
    private String getSubscriptionMessage(NotificiationSubscription ns) {
        NotificationServerMessageDocument nsmd = NotificationServerMessageDocument.Factory.newInstance();

        NotificationServerMessageDocument.NotificationServerMessage nsm = nsmd.addNewNotificationServerMessage();
        SubscribeDocument.Subscribe sub = nsm.addNewSubscribe();
        sub.setPath(ns.getXpath());
        sub.setAttributeList(ns.getAttributeList());
        sub.setNotifyUrl(ns.getNotificationUrl());
        return nsmd.xmlText();
    }

    private NotificationServerMessageDocument sendMessage(String xmlStr, String nsUrl) throws HttpException,
            IOException, XmlException {
        NotificationServerMessageDocument doc = null;
        if (lgr.isDebugEnabled()) {
            lgr.debug("Sending message to url (" + nsUrl + "): " + xmlStr);
        }

        HttpStatus status = HttpUtil.doHttpXMLPost(nsUrl, new ByteArrayInputStream(xmlStr.getBytes("UTF-8")));

        if (lgr.isInfoEnabled()) {
            lgr.info("Notification Server returned: " + status);
        }

        int code = status.getCode();
        // Any status other than 200 or 204 becomes a RuntimeException, which the public callers
        // catch and log.
        if (code != 200 && code != 204) {
            throw new RuntimeException("Subscription failed with error code " + code);
        }

        String response = status.getResponse();
        if (lgr.isDebugEnabled()) {
            lgr.debug("Notification Server returned: " + response);
        }
        // Only a 200 reply is parsed. A body that fails to parse throws XmlException, which the
        // public callers catch and log.
        if (code != 204) {
            doc = NotificationServerMessageDocument.Factory.parse(response);
        }
        return doc;
    }
}
