// Stand-in for the runtime host's DistributedTraceContextGetter.
package org.mule.runtime.tracer.api.context.getter;

import java.util.Optional;
public interface DistributedTraceContextGetter {
  Iterable<String> keys();
  Optional<String> get(String key);
}
