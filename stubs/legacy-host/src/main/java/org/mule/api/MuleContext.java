// Stand-in for the older-generation host's org.mule.api.MuleContext: called members only.
package org.mule.api;

import org.mule.api.config.MuleConfiguration;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.store.ObjectStoreManager;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.util.lock.LockFactory;

public interface MuleContext {
    MuleConfiguration getConfiguration();
    ThreadingProfile getDefaultThreadingProfile();
    ExpressionManager getExpressionManager();
    LockFactory getLockFactory();
    ServerNotificationManager getNotificationManager();
    ObjectSerializer getObjectSerializer();
    ObjectStoreManager getObjectStoreManager();
    MuleRegistry getRegistry();
    void addRegistry(org.mule.api.registry.Registry registry);
    void removeRegistry(org.mule.api.registry.Registry registry);
    boolean isStopping();
    void fireNotification(ServerNotification notification);
    /** The application's security manager (one per context, kept in the registry). */
    default org.mule.api.security.SecurityManager getSecurityManager() {
        org.mule.api.security.SecurityManager manager = (org.mule.api.security.SecurityManager) getRegistry().get("_muleSecurityManager");
        if (manager == null) {
            manager = new org.mule.api.security.SecurityManager();
            try { getRegistry().registerObject("_muleSecurityManager", manager); } catch (Exception e) { throw new IllegalStateException(e); }
        }
        return manager;
    }
    /** The handler of exceptions outside any flow: logs them. */
    default org.mule.api.exception.SystemExceptionHandler getExceptionListener() {
        // This stub only logs; the host returns the application's configured system exception
        // handler.
        return e -> org.apache.commons.logging.LogFactory.getLog(MuleContext.class).error("Exception outside a flow", e);
    }
    ClassLoader getExecutionClassLoader();
    String getUniqueIdString();
    void registerListener(org.mule.api.context.notification.ServerNotificationListener<?> listener, String subscription) throws org.mule.context.notification.NotificationException;
    org.mule.api.transaction.TransactionFactoryManager getTransactionFactoryManager();
    void unregisterListener(org.mule.api.context.notification.ServerNotificationListener<?> listener);
}
