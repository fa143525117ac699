// Stand-in for the runtime host type org.mule.runtime.api.component.location.ComponentLocation: called members only.
package org.mule.runtime.api.component.location;

public interface ComponentLocation {
  String getLocation();
  String getRootContainerName();
  /** The parts of the location path ("flow/processors/0"), the first one being the root container. */
  default java.util.List<LocationPart> getParts() {
    java.util.List<LocationPart> parts = new java.util.ArrayList<>();
    if (getLocation() != null) {
      for (String path : getLocation().split("/")) {
        parts.add(new LocationPart() {
          public String getPartPath() { return path; }
          // Parts here never carry an identifier, unlike the host's locations.
          public java.util.Optional<org.mule.runtime.api.component.TypedComponentIdentifier> getPartIdentifier() {
            return java.util.Optional.empty();
          }
        });
      }
    }
    return parts;
  }
  /** The identifier of the located component; none for a location built without one. */
  default org.mule.runtime.api.component.TypedComponentIdentifier getComponentIdentifier() {
    return null;
  }
}
