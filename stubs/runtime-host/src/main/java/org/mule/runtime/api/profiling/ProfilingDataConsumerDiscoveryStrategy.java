// Stand-in for the profiling data consumer discovery.
package org.mule.runtime.api.profiling;

import java.util.Set;

public interface ProfilingDataConsumerDiscoveryStrategy {
  Set<ProfilingDataConsumer<?>> discover();
}
