/*
 * Tracks notification-server subscriptions per enterprise and routes incoming updates to their
 * callbacks. init asks the config agent for server mappings and fills a map from enterprise id to
 * server URL. subscribe picks a URL from that map and hands a new subscription to
 * NotificationCommunicator. The communicator calls subscribed or unsubscribed back on this object,
 * which adds the entry to subMap or removes it. updateReceived looks up each update's subscription
 * id in subMap and dispatches the update. Without init, defaultNsUrl stays null and only entries
 * supplied through setEntServerMap are found.
 */
package com.dalrenex.tam.nns;

import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.tam.config.ConfigAgentHelperForXMLBean;
import com.dalrenex.tam.config.ServerMapping;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationManager implements SubscriptionCallback, UnsubscriptionCallback {

    private static final Logger lgr = LoggerFactory.getLogger(NotificationManager.class);

    /**
     * Passed with the config-agent URL to select notification-server mappings whose operating mode
     * is 0.
     */
    private static final String NS_MAP_XPATH = "/server-mapping[@componentType='NotificationServer' and @operatingMode='0']";

    private static final String NS_URI = "/notification-server";

    private String configAgentUrl;

    private String notificationUrl;

    private Map<String, String> entServerMap = new HashMap<String, String>();

    /**
     * URL of the last mapping init read, used when subscribe gets a null enterprise. If mappings
     * arrive for enterprises 1 and then 2, the default is enterprise 2's URL.
     */
    private String defaultNsUrl;

    private NotificationCommunicator nc;

    private NotificationDispatcher nd;

    /**
     * Active subscriptions keyed by the id the server returned. Entries appear only after a
     * confirmed subscribe.
     */
    private Map<String, NotificiationSubscription> subMap = new HashMap<String, NotificiationSubscription>();

    public NotificationManager() {
        configAgentUrl = "http://localhost:9877/config-agent";
        nc = new NotificationCommunicator();
        nd = new NotificationDispatcher();
    }

    public void init() {
        try {
            List<ServerMapping> smList = ConfigAgentHelperForXMLBean.getServerMappings(configAgentUrl, NS_MAP_XPATH);
            for (ServerMapping sm : smList) {
                String url = "http://" + sm.getHost() + ":" + sm.getPort() + NS_URI;
                String entId = String.valueOf(sm.getEnterpriseId());
                if (lgr.isInfoEnabled()) {
                    lgr.info("Adding NS url " + url + " for ent " + entId);
                }
                // A later mapping for the same enterprise replaces the earlier one.
                entServerMap.put(entId, url);
                defaultNsUrl = url;
            }
        } catch (Exception e) {
            lgr.warn("", e);
        }
    }

    public void setConfigAgentUrl(String configAgentUrl) {
        this.configAgentUrl = configAgentUrl;
    }

    public String getConfigAgentUrl() {
        return configAgentUrl;
    }

    public void setNotificationUrl(String notificationUrl) {
        this.notificationUrl = notificationUrl;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

    public Map<String, String> getEntServerMap() {
        return entServerMap;
    }

    public void setEntServerMap(Map<String, String> entServerMap) {
        this.entServerMap = entServerMap;
    }

    public void subscribe(String ent, String xpath, String attributeList, NotificationCallback callback) {
        // A non-null ent with no mapping leaves nsUrl null even when a default exists, so the
        // request is dropped with a warning.
        String nsUrl = defaultNsUrl;
        if (ent != null) {
            nsUrl = entServerMap.get(ent);
        }
        if (nsUrl == null) {
            lgr.warn("No notification server mapping found for ent " + ent);
            return;
        }

        // notificationUrl must be set beforehand, because it is sent as the notify URL.
        NotificiationSubscription ns = new NotificiationSubscription(ent, nsUrl, xpath, attributeList,
                notificationUrl, callback);
        // On success, sendSubscription calls subscribed on this manager before it returns. A
        // failure is only logged and leaves nothing behind.
        nc.sendSubscription(ns, this);
    }

    public void unsubscribe(String subscriptionId) {
        NotificiationSubscription ns = subMap.get(subscriptionId);
        if (ns == null) {
            if (lgr.isInfoEnabled()) {
                lgr.info("Subscription with id " + subscriptionId + " is not found");
            }
            return;
        }
        // The entry stays in subMap until unsubscribed is called back.
        nc.sendUnsubscription(ns, this);
    }

    @Override
    public void subscribed(NotificiationSubscription ns) {
        subMap.put(ns.getId(), ns);
        ns.getCallback().subscribed(ns.getId());
    }

    @Override
    public void unsubscribed(NotificiationSubscription ns) {
        subMap.remove(ns.getId());
        ns.getCallback().unsubscribed(ns.getId());
    }

    /**
     * Builds the reply to a notification-server update: success after dispatch, error code 1 for
     * an unknown subscription id, or error code 2 with the exception's message when reading or
     * dispatching the update throws.
     */
    public NotificationServerMessageDocument updateReceived(NotificationServerMessageDocument msg) {
        NotificationServerMessageDocument resp = null;
        try {
            NotificationServerMessageDocument.NotificationServerMessage nsm = msg.getNotificationServerMessage();
            String subscriptionId = nsm.getUpdateNotification().getSubscriptionId();
            NotificiationSubscription ns = subMap.get(subscriptionId);
            if (ns == null) {
                if (lgr.isInfoEnabled()) {
                    lgr.info("Subscription with id " + subscriptionId + " is not found");
                }
                return getErrorResponse(1, "Subscription not found");
            }
            nd.dispatchMessage(ns, msg);
            resp = getSuccessResponse();
        } catch (Exception e) {
            lgr.warn("Exception processing the NS update", e);
            resp = getErrorResponse(2, e.getMessage());
        }
        return resp;

    }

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
