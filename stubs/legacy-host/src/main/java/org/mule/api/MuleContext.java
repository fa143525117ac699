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
    boolean isStopping();
    void fireNotification(ServerNotification notification);
    ClassLoader getExecutionClassLoader();
    String getUniqueIdString();
    void registerListener(org.mule.api.context.notification.ServerNotificationListener<?> listener, String subscription) throws org.mule.context.notification.NotificationException;
    org.mule.api.transaction.TransactionFactoryManager getTransactionFactoryManager();
    org.mule.api.exception.SystemExceptionHandler getExceptionListener();
    void unregisterListener(org.mule.api.context.notification.ServerNotificationListener<?> listener);
}
