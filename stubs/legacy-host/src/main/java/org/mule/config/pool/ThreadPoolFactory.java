// Stand-in for the older-generation host's org.mule.config.pool.ThreadPoolFactory: called members only.
package org.mule.config.pool;

import java.util.ServiceLoader;
import java.util.concurrent.ThreadPoolExecutor;
import org.mule.api.config.ThreadingProfile;
import org.mule.config.Preferred;

public interface ThreadPoolFactory {
    ThreadPoolExecutor createPool(String name, ThreadingProfile tp);

    /**
     * The implementation registered in META-INF/services that is marked {@link Preferred} with the
     * highest weight; the default one when none is.
     */
    static ThreadPoolFactory newInstance() {
        ThreadPoolFactory chosen = new DefaultThreadPoolFactory();
        int weight = Integer.MIN_VALUE;
        for (ThreadPoolFactory found : ServiceLoader.load(ThreadPoolFactory.class)) {
            Preferred preferred = found.getClass().getAnnotation(Preferred.class);
            if (preferred != null && preferred.weight() > weight) {
                chosen = found;
                weight = preferred.weight();
            }
        }
        return chosen;
    }
}
