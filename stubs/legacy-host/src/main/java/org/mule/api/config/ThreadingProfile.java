// Stand-in for the older-generation host's org.mule.api.config.ThreadingProfile: called members only.
package org.mule.api.config;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import org.mule.config.pool.ThreadPoolFactory;

public interface ThreadingProfile {
    int WHEN_EXHAUSTED_WAIT = 0;
    int WHEN_EXHAUSTED_DISCARD = 1;
    int WHEN_EXHAUSTED_DISCARD_OLDEST = 2;
    int WHEN_EXHAUSTED_ABORT = 3;
    int WHEN_EXHAUSTED_RUN = 4;
    int getMaxThreadsActive();
    int getMaxThreadsIdle();
    long getThreadTTL();
    long getThreadWaitTimeout();
    int getPoolExhaustedAction();
    int getMaxBufferSize();
    ThreadFactory getThreadFactory();
    ThreadPoolFactory getPoolFactory();
    ThreadPoolExecutor createPool(String name);
}
