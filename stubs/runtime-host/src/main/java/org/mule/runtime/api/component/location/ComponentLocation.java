// Stand-in for the runtime host type org.mule.runtime.api.component.location.ComponentLocation: called members only.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {
  String getLocation();
  String getRootContainerName();
}
