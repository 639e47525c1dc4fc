/*
 * Holds one subscription's request details, the server URL it goes to, the callback for its events
 * and the id the server assigns. NotificationManager keys its subscription map by that id. Only
 * notificationUrl is fixed at construction; every other field can be changed through its setter.
 */
package com.dalrenex.tam.nns;

public class NotificiationSubscription {
    private String ent;

    private String xpath;

    private NotificationCallback callback;

    private String nsUrl;

    /**
     * Null until the communicator stores the id from a confirmed subscribe. The unsubscribe
     * message sends it as the subscription id.
     */
    private String id;

    private String attributeList;

    private final String notificationUrl;

    public NotificiationSubscription(String ent, String nsUrl, String xpath, String attributeList,
            String notificationUrl, NotificationCallback callback) {
        this.attributeList = attributeList;
        this.ent = ent;
        this.nsUrl = nsUrl;
        this.xpath = xpath;
        this.notificationUrl = notificationUrl;
        this.callback = callback;
    }

    public void setEnt(String ent) {
        this.ent = ent;
    }

    public String getEnt() {
        return ent;
    }

    public void setXpath(String xpath) {
        this.xpath = xpath;
    }

    public String getXpath() {
        return xpath;
    }

    public void setCallback(NotificationCallback callback) {
        this.callback = callback;
    }

    public NotificationCallback getCallback() {
        return callback;
    }

    public void setNsUrl(String nsUrl) {
        this.nsUrl = nsUrl;
    }

    public String getNsUrl() {
        return nsUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getAttributeList() {
        return attributeList;
    }

    public void setAttributeList(String attributeList) {
        this.attributeList = attributeList;
    }

    public String getNotificationUrl() {
        return notificationUrl;
    }

}
