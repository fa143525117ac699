// Stand-in for the older-generation host's org.mule.api.context.WorkManager (the host's thread pool for work): runs work.
package org.mule.api.context;

import java.util.concurrent.Executor;

public interface WorkManager extends Executor {
}
