// Stand-in for the runtime host's locator of the components of an application.
package org.mule.runtime.api.component.location;

import java.util.List;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;

public interface ConfigurationComponentLocator {

  List<Component> find(ComponentIdentifier componentIdentifier);

  List<ComponentLocation> findAllLocations();
}
