/*
 * Maps each realm to the notification-server connector that serves it, with all access
 * synchronized on the registry.
 */
package com.dalrenex.provisioning.ns;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationServerRegistry {
    Map<String,NotificationServerConnector> connectorsByRealm;

    public NotificationServerRegistry() {
        connectorsByRealm = new HashMap<String,NotificationServerConnector>();
    }

    public synchronized void addConnector(NotificationServerConnector connector) {
        // Keyed by the connector's own realm, so a later connector for the same realm replaces the
        // earlier one. setConnector and setConnectors store connectors the same way.
        connectorsByRealm.put(connector.getRealm(), connector);
    }

    public synchronized void setConnector(NotificationServerConnector connector) {
        connectorsByRealm.put(connector.getRealm(), connector);
    }

    public synchronized void setConnectors(List<NotificationServerConnector> connectors) {
        for (NotificationServerConnector connector: connectors) {
            connectorsByRealm.put(connector.getRealm(), connector);
        }
    }

    public synchronized NotificationServerConnector getNsConnector(String realm) {
        // Returns null for a realm with no connector.
        return connectorsByRealm.get(realm);
    }
}
