// Stand-in for the runtime host type org.mule.runtime.api.component.location.ComponentLocation: called members only.
package org.mule.runtime.api.component.location;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface ComponentLocation {
  String getLocation();
  String getRootContainerName();
  default TypedComponentIdentifier getComponentIdentifier() {
    throw new UnsupportedOperationException("This location has no component identifier: " + getLocation());
  }
  /** By default, the parts of the location path, without identifiers. */
  default List<LocationPart> getParts() {
    List<LocationPart> parts = new ArrayList<>();
    for (String part : getLocation().split("/")) {
      parts.add(new LocationPart() {
        @Override public String getPartPath() { return part; }
        @Override public Optional<TypedComponentIdentifier> getPartIdentifier() { return Optional.empty(); }
      });
    }
    return parts;
  }
}
