// Stand-in for the runtime host's ConfigurationComponentLocator: looks up configured components by location.
package org.mule.runtime.api.component.location;

import java.util.List;
import java.util.Optional;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
public interface ConfigurationComponentLocator {
  Optional<Component> find(Location location);
  /**
   * Both lookups throw here, unlike the host's locator.
   */
  default List<Component> find(ComponentIdentifier componentIdentifier) {
    throw new UnsupportedOperationException("This locator does not find components by identifier");
  }
  default List<ComponentLocation> findAllLocations() {
    throw new UnsupportedOperationException("This locator does not list locations");
  }
}
