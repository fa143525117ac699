// Stand-in for the runtime host type org.mule.runtime.api.component.location.ComponentLocation: called members only.
package org.mule.runtime.api.component.location;

import java.util.List;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface ComponentLocation {
  String getLocation();
  String getRootContainerName();
  TypedComponentIdentifier getComponentIdentifier();
  List<LocationPart> getParts();
}
