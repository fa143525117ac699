// Stand-in for the runtime host's registry of an artifact's objects.
package org.mule.runtime.api.artifact;

import java.util.Optional;

public interface Registry {

  <T> Optional<T> lookupByName(String name);
}
