/*
 * Named thread factory that creates MonitoredThread instances, so pools using it get threads with
 * timing stats, while naming and other settings still come from the parent's configureThread.
 */
package com.garletia.mule.config.pool;

import org.mule.util.concurrent.NamedThreadFactory;

public class MonitoredThreadFactory extends NamedThreadFactory {
    public MonitoredThreadFactory(String poolName) {
        super(poolName);
    }

    public MonitoredThreadFactory(String poolName, ClassLoader cl) {
        super(poolName, cl);
    }

    @Override
    public Thread newThread(Runnable runnable) {
        final Thread t = new MonitoredThread(runnable);
        configureThread(t);
        return t;
    }
}
