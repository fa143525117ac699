// Stand-in for the runtime host type org.mule.sdk.api.metadata.MetadataCache: called members only.
package org.mule.sdk.api.metadata;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;
public interface MetadataCache {
  void put(Serializable key, Serializable value);
  void putAll(Map<? extends Serializable, ? extends Serializable> values);
  <T extends Serializable> Optional<T> get(Serializable key);
  <T extends Serializable> T computeIfAbsent(Serializable key, MetadataCacheValueResolver mappingFunction);
  @FunctionalInterface
  interface MetadataCacheValueResolver {
    Serializable compute(Serializable key) throws Exception;
  }
}
