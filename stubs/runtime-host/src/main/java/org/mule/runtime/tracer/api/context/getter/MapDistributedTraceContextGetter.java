// Stand-in for the runtime host's MapDistributedTraceContextGetter.
package org.mule.runtime.tracer.api.context.getter;

import java.util.Map;
import java.util.Optional;
public class MapDistributedTraceContextGetter implements DistributedTraceContextGetter {
  private final Map<String, String> serializedMap;
  public MapDistributedTraceContextGetter(Map<String, String> serializedMap) { this.serializedMap = serializedMap; }
  public Iterable<String> keys() { return serializedMap.keySet(); }
  public Optional<String> get(String key) { return Optional.ofNullable(serializedMap.get(key)); }
}
