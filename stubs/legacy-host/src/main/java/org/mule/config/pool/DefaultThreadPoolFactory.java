// Stand-in for the older-generation host's org.mule.config.pool.DefaultThreadPoolFactory: called members only.
package org.mule.config.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import org.mule.api.MuleContext;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;
import org.mule.util.concurrent.NamedThreadFactory;

/** Makes a pool from a profile: the executor, then its thread factory. */
public class DefaultThreadPoolFactory implements ThreadPoolFactory, MuleContextAware {
    protected final org.apache.commons.logging.Log logger = org.apache.commons.logging.LogFactory.getLog(getClass());
    protected MuleContext muleContext;
    public void setMuleContext(MuleContext context) { this.muleContext = context; }
    public ThreadPoolExecutor createPool(String name, ThreadingProfile tp) {
        BlockingQueue<Runnable> buffer = tp.getMaxBufferSize() > 0 ? new LinkedBlockingQueue<>(tp.getMaxBufferSize()) : new SynchronousQueue<>();
        ThreadPoolExecutor pool = internalCreatePool(name, tp, buffer);
        // Unlike the host's factory, this stub never applies the exhausted action or wait timeout:
        // no rejection policy is set on the pool.
        configureThreadFactory(name, tp, pool);
        return pool;
    }
    protected ThreadPoolExecutor internalCreatePool(String name, ThreadingProfile tp, BlockingQueue buffer) {
        return new ThreadPoolExecutor(Math.min(tp.getMaxThreadsIdle(), tp.getMaxThreadsActive()), tp.getMaxThreadsActive(), tp.getThreadTTL(), TimeUnit.MILLISECONDS, buffer);
    }
    protected void configureThreadFactory(String name, ThreadingProfile tp, ThreadPoolExecutor pool) {
        pool.setThreadFactory(tp.getThreadFactory() != null ? tp.getThreadFactory() : new NamedThreadFactory(name));
    }
}
