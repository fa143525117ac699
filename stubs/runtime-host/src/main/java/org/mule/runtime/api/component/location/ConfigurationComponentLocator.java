// Stand-in for the runtime host's ConfigurationComponentLocator: looks up configured components by location.
package org.mule.runtime.api.component.location;

import java.util.Optional;
import org.mule.runtime.api.component.Component;
public interface ConfigurationComponentLocator {
  Optional<Component> find(Location location);
}
