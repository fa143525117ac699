// Stand-in for the older-generation host's org.mule.config.pool.ThreadPoolFactory: called members only.
package org.mule.config.pool;

import java.util.concurrent.ThreadPoolExecutor;
import org.mule.api.config.ThreadingProfile;

public interface ThreadPoolFactory {
    ThreadPoolExecutor createPool(String name, ThreadingProfile tp);
}
