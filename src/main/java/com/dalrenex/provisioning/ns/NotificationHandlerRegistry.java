/*
 * Tracks which handler receives notifications for each subscription id, and lets lookups block
 * while subscribe operations are still in progress. Every method is static synchronized, so all of
 * them share the class object's monitor. getHandler waits on that monitor and
 * subscribeOperationDone wakes it.
 */
package com.dalrenex.provisioning.ns;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class NotificationHandlerRegistry {
    static Map<String,NotificationMessageHandler> handlers = new HashMap<String,NotificationMessageHandler>();
    /**
     * Tokens of subscribe operations that have started but not yet finished, one for each call of
     * subscribeOperationStarting.
     */
    static Set<Object> subscribers = new HashSet<Object>();
    protected static synchronized void addHandler(String subscriptionId, NotificationMessageHandler handler) {
        handlers.put(subscriptionId, handler);
    }
    protected static synchronized void removeHandler(String subscriptionId) {
        handlers.remove(subscriptionId);
    }
    public static synchronized NotificationMessageHandler getHandler(String subscriptionId) {
        NotificationMessageHandler handler = handlers.get(subscriptionId);
        // if the handler isn't found, but there are subscribers awaiting confirmation of operations, wait
        // for all subscribes to finish before trying again.
        if (handler == null && ! subscribers.isEmpty()) {
            // Snapshot of the operations pending right now. retainAll below drops each one as it
            // finishes, so operations started later are never waited for.
            Set<Object> s = new HashSet<Object>();
            s.addAll(subscribers);
            // loop while there are subscribers and the handler hasn't been found.
            while (handler == null && ! s.isEmpty()) {
                try {
                    // Releases the class monitor so subscribeOperationDone can run and call
                    // notifyAll.
                    NotificationHandlerRegistry.class.wait();
                } catch (InterruptedException e) { }
                s.retainAll(subscribers);
                handler = handlers.get(subscriptionId);
            }
        }
        return handler;
    }
    public static synchronized Object subscribeOperationStarting() {
        Object token = new Object();
        subscribers.add(token);
        return token;
    }
    public static synchronized void subscribeOperationDone(Object token) {
        subscribers.remove(token);
        NotificationHandlerRegistry.class.notifyAll();
    }
}
