// Stand-in for the older-generation host's org.mule.DefaultMuleContext: called members only.
package org.mule;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.mule.api.MuleContext;
import org.mule.api.config.MuleConfiguration;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServerNotificationListener;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.ObjectStoreManager;
import org.mule.config.MutableThreadingProfile;
import org.mule.context.notification.ServerNotificationManager;
import org.mule.el.SimpleExpressionManager;
import org.mule.serialization.internal.JavaObjectSerializer;
import org.mule.util.lock.LockFactory;
import org.mule.util.store.InMemoryObjectStore;
import org.mule.util.store.PartitionedPersistentObjectStore;

/**
 * A plain application context for the older-generation host: a registry in a map (objects that want
 * the context get it on registration), named object stores, one lock per id, notifications handed
 * to listeners, Java serialization and a default threading profile.
 */
public class DefaultMuleContext implements MuleContext {
    private final String id;
    private final String workingDirectory;
    private final Map<String, Object> registry = new ConcurrentHashMap<>();
    private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();
    private final Map<String, Lock> locks = new ConcurrentHashMap<>();
    private final ServerNotificationManager notificationManager = new ServerNotificationManager();
    private final ObjectSerializer serializer = new JavaObjectSerializer();
    private final MutableThreadingProfile threadingProfile = new MutableThreadingProfile();
    private final ExpressionManager expressionManager = new SimpleExpressionManager();
    private volatile boolean stopping;
    private final org.mule.registry.DefaultRegistryBroker registryBroker = new org.mule.registry.DefaultRegistryBroker();
    private final org.mule.registry.MuleRegistryHelper registryHelper = new org.mule.registry.MuleRegistryHelper(registryBroker, registry, this);

    private final ObjectStoreManager objectStoreManager = new ObjectStoreManager() {
        @SuppressWarnings("unchecked")
        public <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name) { return getObjectStore(name, false); }
        @SuppressWarnings("unchecked")
        public <T extends ObjectStore<? extends Serializable>> T getObjectStore(String name, boolean persistent) {
            return (T) stores.computeIfAbsent(name, n -> persistent ? new PartitionedPersistentObjectStore<>(DefaultMuleContext.this) : new InMemoryObjectStore<>());
        }
        public void disposeStore(ObjectStore<? extends Serializable> store) { stores.values().remove(store); }
    };

    public DefaultMuleContext(String id, String workingDirectory) {
        this.id = id;
        this.workingDirectory = workingDirectory;
        registry.put("_muleObjectStoreManager", objectStoreManager);
        threadingProfile.setMuleContext(this);
        registerBootstrapObjects();
    }

    /**
     * Registers the objects the modules on the class path list in
     * META-INF/services/org/mule/config/registry-bootstrap.properties (key=class), and initialises them.
     */
    private void registerBootstrapObjects() {
        try {
            java.util.Enumeration<java.net.URL> files = getClass().getClassLoader().getResources("META-INF/services/org/mule/config/registry-bootstrap.properties");
            while (files.hasMoreElements()) {
                java.util.Properties entries = new java.util.Properties();
                try (java.io.InputStream in = files.nextElement().openStream()) { entries.load(in); }
                for (String key : entries.stringPropertyNames()) {
                    Object object = Class.forName(entries.getProperty(key).trim()).getDeclaredConstructor().newInstance();
                    getRegistry().registerObject(key, object);
                    org.mule.api.lifecycle.LifecycleUtils.initialiseIfNeeded(object);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Could not register the bootstrap objects", e);
        }
    }

    public MuleConfiguration getConfiguration() {
        return new MuleConfiguration() {
            public String getId() { return id; }
            public String getWorkingDirectory() { return workingDirectory; }
            public int getShutdownTimeout() { return 5000; }
        };
    }
    public ThreadingProfile getDefaultThreadingProfile() { return threadingProfile; }
    public ExpressionManager getExpressionManager() { return expressionManager; }
    public LockFactory getLockFactory() { return lockId -> locks.computeIfAbsent(lockId, k -> new ReentrantLock()); }
    public ServerNotificationManager getNotificationManager() { return notificationManager; }
    public ObjectSerializer getObjectSerializer() { return serializer; }
    public ObjectStoreManager getObjectStoreManager() { return objectStoreManager; }
    /** The application's registry: its own objects, then those of the registries added to it (policies ...). */
    public MuleRegistry getRegistry() { return registryHelper; }
    public void addRegistry(org.mule.api.registry.Registry added) { registryBroker.addRegistry(added); }
    public void removeRegistry(org.mule.api.registry.Registry removed) { registryBroker.removeRegistry(removed); }
    private final org.mule.api.transaction.TransactionFactoryManager transactionFactoryManager = new org.mule.api.transaction.TransactionFactoryManager();
    private volatile org.mule.api.exception.SystemExceptionHandler exceptionListener = e -> org.apache.commons.logging.LogFactory.getLog(DefaultMuleContext.class).error("Caught exception", e);
    public org.mule.api.transaction.TransactionFactoryManager getTransactionFactoryManager() { return transactionFactoryManager; }
    public org.mule.api.exception.SystemExceptionHandler getExceptionListener() { return exceptionListener; }
    public void setExceptionListener(org.mule.api.exception.SystemExceptionHandler exceptionListener) { this.exceptionListener = exceptionListener; }
    public boolean isStopping() { return stopping; }
    public void setStopping(boolean stopping) { this.stopping = stopping; }
    public void fireNotification(ServerNotification notification) { notificationManager.fireNotification(notification); }
    public ClassLoader getExecutionClassLoader() { return Thread.currentThread().getContextClassLoader(); }
    public String getUniqueIdString() { return java.util.UUID.randomUUID().toString(); }
    /**
     * The subscription is ignored in this stub, so it does not narrow what the listener hears; the
     * host's context uses it to filter notifications by resource identifier.
     */
    public void registerListener(ServerNotificationListener<?> listener, String subscription) { notificationManager.addListener(listener); }
    public void registerListener(ServerNotificationListener<?> listener) { notificationManager.addListener(listener); }
    public void unregisterListener(ServerNotificationListener<?> listener) { notificationManager.removeListener(listener); }
}
