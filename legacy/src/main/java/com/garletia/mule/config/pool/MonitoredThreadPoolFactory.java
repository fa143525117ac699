/*
 * Preferred Mule pool factory that builds MonitoredThreadPoolExecutor pools with
 * MonitoredThreadFactory threads and publishes each pool in the Mule registry under the prefix
 * plus the pool name. When that name also belongs to a registered flow construct that is a
 * Service, a service notification listener is added; on the matching action it removes the
 * registry entry and unregisters itself. Registry and notification failures become a
 * MuleRuntimeException with a static message naming the pool.
 */
package com.garletia.mule.config.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import org.mule.api.MuleRuntimeException;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.context.notification.ServiceNotificationListener;
import org.mule.api.registry.MuleRegistry;
import org.mule.api.registry.RegistrationException;
import org.mule.api.service.Service;
import org.mule.config.Preferred;
import org.mule.config.i18n.MessageFactory;
import org.mule.config.pool.DefaultThreadPoolFactory;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.ServiceNotification;

@Preferred
public class MonitoredThreadPoolFactory extends DefaultThreadPoolFactory {

    /**
     * Ignores the name and builds the pool from the profile and queue alone.
     */
    protected ThreadPoolExecutor internalCreatePool(String name, ThreadingProfile tp, BlockingQueue buffer) {
        return new MonitoredThreadPoolExecutor(tp, buffer);
    }

    protected void configureThreadFactory(String name, ThreadingProfile tp, ThreadPoolExecutor pool) {
        // Threads use the Mule context's execution class loader, and this factory's name is what
        // MonitoredThreadPoolExecutor.getName reports.
        pool.setThreadFactory(new MonitoredThreadFactory(name, muleContext.getExecutionClassLoader()));
    }

    public static final String THREAD_POOL_NAME_PREFIX = "threadpool.";
    @Override
    public ThreadPoolExecutor createPool(final String name, ThreadingProfile tp) {
        try {
            // For example, pool "orders" is registered as "threadpool.orders".
            final String nameForRegistry = THREAD_POOL_NAME_PREFIX + name;

            final ThreadPoolExecutor exec = super.createPool(name, tp);
            final MuleRegistry registry = muleContext.getRegistry();
            registry.registerObject(nameForRegistry, exec);

            // The lookup uses the plain pool name, so cleanup is wired up only when a service
            // shares that exact name.
            final FlowConstruct flowConstruct = registry.lookupFlowConstruct(name);

            if (flowConstruct != null && flowConstruct instanceof Service){
                // The pool name is passed as the listener's subscription.
                muleContext.registerListener(new ServiceNotificationListener(){
                    @Override
                    public void onNotification(ServerNotification notification) {
                        ServiceNotification n = (ServiceNotification)notification;

                        // stopping the service
                        if (303 == n.getAction()) {
                            try {
                                if (logger.isDebugEnabled())
                                    logger.debug(String.format("Cleaning up for Service '%s'", name));

                                registry.unregisterObject(nameForRegistry);
                            } catch (RegistrationException e) {
                                // The rethrow still runs the finally block, so the listener is
                                // removed even when unregistering the pool fails.
                                throw new RuntimeException(e);
                            } finally {
                                muleContext.unregisterListener(this);
                            }
                        }
                    }
                }, name);
            }
        
            return exec;
        } catch (NotificationException e) {
            // The message names the pool; the caught exception is not passed to the
            // MuleRuntimeException.
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("Failed to register thread pool %s with the server", name)));        
        } catch (RegistrationException e) {
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("Failed to add thread pool %s to the registry", name)));
        }
    }
}
