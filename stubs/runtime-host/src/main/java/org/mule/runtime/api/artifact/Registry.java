// Stand-in for the runtime host's artifact registry.
package org.mule.runtime.api.artifact;

import java.util.Collection;
import java.util.Optional;

public interface Registry {
  <T> Optional<T> lookupByName(String name);
  <T> Optional<T> lookupByType(Class<T> type);
  <T> Collection<T> lookupAllByType(Class<T> type);
}
