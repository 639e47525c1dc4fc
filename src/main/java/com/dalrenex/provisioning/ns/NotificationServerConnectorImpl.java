/*
 * Keeps a map from enterprise id to notification-server URL, filled from provisioning node
 * callbacks, and uses it to subscribe and unsubscribe handlers through HTTP XML posts. init()
 * starts the query and blocks until nodeSetRefreshed delivers the first full set, so the URL map
 * is only known to be loaded after init() returns. subscribe registers the handler in
 * NotificationHandlerRegistry and remembers which server accepted each subscription, so
 * unsubscribe can send its request to that same server. The node callbacks and getNsUrl
 * synchronize on this instance. The per-subscription map is a synchronized map because subscribe
 * and unsubscribe are not synchronized.
 */
package com.dalrenex.provisioning.ns;

import agentx.pdu.AgentXProtocolException;
import agentx.subagent.AgentX_SubAgent;

import com.dalrenex.provisioning.ProvisioningDataListener;
import com.dalrenex.provisioning.ProvisioningDataManager;
import com.dalrenex.provisioning.ProvisioningNode;
import com.dalrenex.provisioning.ProvisioningQueryFailed;
import com.dalrenex.provisioning.notificationServer.NotificationServerMessageDocument;
import com.dalrenex.provisioning.notificationServer.SubscribeDocument;
import com.dalrenex.provisioning.notificationServer.UnsubscribeDocument;
import com.dalrenex.tam.util.HttpStatus;
import com.dalrenex.tam.util.HttpUtil;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import snmp.mibs.XeraConfigagentMib;

public class NotificationServerConnectorImpl extends ProvisioningDataManager implements ProvisioningDataListener, NotificationServerConnector {
    private static final Logger lgr = LoggerFactory.getLogger(NotificationServerConnectorImpl.class);
    String callbackUrl;
    AgentX_SubAgent snmpAgent;
    /**
     * Server URL for each enterpriseId. It is a plain HashMap, guarded because every method that
     * touches it is synchronized on this instance.
     */
    Map<String,String> nsUrls;
    /**
     * Server URL that accepted each subscription id, read back and removed by unsubscribe.
     */
    Map<String,String> nsUrlsBySubscription;
    /**
     * Set by nodeSetRefreshed and awaited by init(); both access it under this instance's monitor.
     */
    boolean initialSetReceived;

    public NotificationServerConnectorImpl(ScheduledExecutorService executor) throws ParserConfigurationException {
        super(executor);
        // Points the inherited query at notification-server mappings and at the attributes that
        // nodeAdded reads to build URLs. The instance then passes itself as connector and
        // listener, so its own node callbacks receive the results.
        this.setXpath("/server-mapping[@componentType='NotificationServer']");
        this.setAttributes("id,host,port,enterpriseId");
        this.setNsConnector(this);
        this.setListener(this);
        nsUrls = new HashMap<String,String>();
        nsUrlsBySubscription = Collections.synchronizedMap(new HashMap<String,String>());
        initialSetReceived = false;
    }

    public String getCallbackUrl() {
        return callbackUrl;
    }

    public void setCallbackUrl(String callbackUrl) {
        this.callbackUrl = callbackUrl;
    }

    public AgentX_SubAgent getSnmpAgent() {
        return snmpAgent;
    }

    public void setSnmpAgent(AgentX_SubAgent snmpAgent) {
        this.snmpAgent = snmpAgent;
    }

    @Override
    public void init() throws Exception {
        lgr.trace("init() realm: " + getRealm());
        try {
            this.active = true;
            // A failed query aborts init() with a RuntimeException naming the realm, before any
            // waiting starts.
            this.query();
        } catch (ProvisioningQueryFailed e) {
            lgr.error("Initial load of NS URLs failed.", e);
            throw new RuntimeException("Initial load of NS URLs for realm " + getRealm() + " failed.", e);
        }
        // wait for the first refresh
        synchronized(this) {
            while (! initialSetReceived) {
                try {
                    this.wait();
                } catch (InterruptedException e) { }
            }
        }
        // Runs only after the first URL set has loaded.
        super.init();
    }

    @Override
    public synchronized void nodeAdded(ProvisioningNode node) {
        String url = "http://" + node.getAttribute("host") + ":" + node.getAttribute("port") + "/notification-server";
        String eId = node.getAttribute("enterpriseId");
        lgr.debug("realm: {} nodeAdded({},{})", new Object[]{getRealm(), eId, url});
        nsUrls.put(eId, url);
    }

    @Override
    public synchronized void nodeUpdated(ProvisioningNode node, ProvisioningNode oldNode) {
        String url = "http://" + node.getAttribute("host") + ":" + node.getAttribute("port") + "/notification-server";
        String eId = node.getAttribute("enterpriseId");
        lgr.debug("realm: {} nodeUpdated({},{})", new Object[]{getRealm(), eId, url});
        nsUrls.put(eId, url);
    }

    @Override
    public synchronized void nodeDeleted(ProvisioningNode node) {
        // The URL is built only for the log line; removal uses the enterpriseId alone.
        String url = "http://" + node.getAttribute("host") + ":" + node.getAttribute("port") + "/notification-server";
        String eId = node.getAttribute("enterpriseId");
        lgr.debug("realm: {} nodeDeleted({},{})", new Object[]{getRealm(), eId, url});
        nsUrls.remove(eId);
    }

    @Override
    public synchronized void nodeSetRefreshed(Map<String, Map<String, ProvisioningNode>> newNodeSet, Map<String, Map<String, ProvisioningNode>> oldNodeSet) {
        lgr.trace("nodeSetRefreshed()");
        // Rebuilds the map from scratch, so servers missing from the new set are dropped. Calling
        // the synchronized nodeAdded here works because Java monitors are reentrant.
        nsUrls.clear();
        for (ProvisioningNode node: newNodeSet.get("server-mapping").values()) {
            nodeAdded(node);
        }
        initialSetReceived = true;
        notifyAll();
    }

    public synchronized String getNsUrl(String tenantId) {
        lgr.trace("getNsUrl({})", tenantId);
        String url;
        if (tenantId == null || "".equals(tenantId)) {
            // choose a random url from configured URLs.
            url = nsUrls.values().toArray(new String[0])[(int)Math.floor(Math.random() * nsUrls.size())];
        } else {
            // Returns null when no server is mapped to this enterprise id.
            url = nsUrls.get(tenantId);
        }
        lgr.debug("getNsUrl({}) returning {}", tenantId, url);
        return url;
    }

    @Override
    public String subscribe(String xpath, String attributes, NotificationMessageHandler handler) throws Exception {
        lgr.trace("subscribe(" + xpath + ", [" + attributes + "])");

        // A null tenant picks a random server. The same URL is stored for the subscription below,
        // so later calls for it reach that server.
        String nsUrl = getNsUrl(null);
        // build a notification-server message to subscribe to the given xpath and attributes, using our callback url.
        NotificationServerMessageDocument reqDoc = NotificationServerMessageDocument.Factory.newInstance();
        SubscribeDocument.Subscribe s = reqDoc.addNewNotificationServerMessage().addNewSubscribe();
        s.setPath(xpath);
        s.setAttributeList(attributes);
        s.setNotifyUrl(callbackUrl);

        // post the XML to the NS, using the appropriate URL
        // The XML is our only parameter.
        Object token = NotificationHandlerRegistry.subscribeOperationStarting();
        String subscriptionId = null;
        try {
            try {
                HttpStatus status = HttpUtil.doHttpXMLPost(nsUrl, new ByteArrayInputStream(reqDoc.xmlText().getBytes("UTF-8")));
                if (status.getCode() != 200) {
                    lgr.error("NS returned HTTP code {} for subscription to {}", status.getCode(), xpath);
                    throw new Exception("Unacceptable HTTP response code: " + status.getCode());
                }
                String response = status.getResponse();
                lgr.debug("NS response for subscription to {}: {}", xpath, response);
                NotificationServerMessageDocument doc = NotificationServerMessageDocument.Factory.parse(response);
                subscriptionId = doc.getNotificationServerMessage().getSubscriptionConfirmation().getSubscriptionId();
                // The handler is registered before the token is released in finally, so waiters
                // woken by subscribeOperationDone find it.
                NotificationHandlerRegistry.addHandler(subscriptionId, handler);
                nsUrlsBySubscription.put(subscriptionId, nsUrl);
            } finally {
                // Runs on success and on any failure, so getHandler waiters are not left waiting
                // on this operation.
                NotificationHandlerRegistry.subscribeOperationDone(token);
            }
            return subscriptionId;
        } catch (Exception e) {
            // A failed subscribe, including a non-200 status or an unparsable response, raises an
            // SNMP trap when an agent is set; the original exception is then rethrown.
            if (snmpAgent != null) {
                try {
                    snmpAgent.sendNotification(new XeraConfigagentMib.XeraCaSubscriptionFailed(System.getProperty("application.name"), nsUrl + "?xpath=" + xpath + "&attributes=" + attributes, e.getMessage()));
                } catch (AgentXProtocolException e1) {
                    lgr.error("Failed to send trap.", e1);
                }
            }
            throw e;
        }
    }

    @Override
    public void unsubscribe(String subscriptionId) {
        lgr.trace("unsubscribe(" + subscriptionId + ")");
        // call the XML unsubscribe document.
        NotificationHandlerRegistry.removeHandler(subscriptionId);
        String nsUrl = nsUrlsBySubscription.remove(subscriptionId);
        // No URL means the id was never confirmed by subscribe here or was already unsubscribed,
        // so no request is sent.
        if (nsUrl != null) {
            NotificationServerMessageDocument reqDoc = NotificationServerMessageDocument.Factory.newInstance();
            UnsubscribeDocument.Unsubscribe u = reqDoc.addNewNotificationServerMessage().addNewUnsubscribe();
            u.setSubscriptionId(subscriptionId);
            // don't bother getting the status of this.
            try {
                // Failures are only logged, because the local handler and URL entry are already
                // gone either way.
                HttpUtil.doHttpXMLPost(nsUrl, new ByteArrayInputStream(reqDoc.xmlText().getBytes("UTF-8")));
            } catch (Exception e) {
                lgr.warn("Failed to unsubscribe subscription " + subscriptionId, e);
            }
        }
    }
}
