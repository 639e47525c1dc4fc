/*
 * Subscribes handlers to paths on a notification server, cancels subscriptions by id, and reports
 * its realm.
 */
package com.dalrenex.provisioning.ns;

public interface NotificationServerConnector {
    public String subscribe(String xpath, String attributes, NotificationMessageHandler handler) throws Exception;
    public void unsubscribe(String subscriptionId);
    public String getRealm();
}
