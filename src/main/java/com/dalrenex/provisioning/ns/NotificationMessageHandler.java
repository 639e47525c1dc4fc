/*
 * Callback that receives update notifications for a subscription and may throw any exception.
 */
package com.dalrenex.provisioning.ns;

import com.dalrenex.provisioning.notificationServer.UpdateNotificationDocument;

public interface NotificationMessageHandler {
    public void handleUpdateNotification(UpdateNotificationDocument.UpdateNotification msg) throws Exception;
}
