// Stand-in for the host component location.
package org.mule.runtime.core.internal.component;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;

/**
 * Location {@code flow/processors/N} (or {@code flow/source}) of a component in a flow.
 */
public class DefaultComponentLocation implements ComponentLocation {

  private final String location;
  private final String flowName;
  private final TypedComponentIdentifier identifier;
  private final List<LocationPart> parts = new ArrayList<>();

  public DefaultComponentLocation(String flowName, String path, TypedComponentIdentifier identifier) {
    this.location = path == null ? flowName : flowName + "/" + path;
    this.flowName = flowName;
    this.identifier = identifier;
    parts.add(part(flowName, new TypedComponentIdentifier(ComponentIdentifier.buildFromStringRepresentation("mule:flow"),
                                                          TypedComponentIdentifier.ComponentType.FLOW)));
    if (path != null) {
      for (String each : path.split("/")) {
        parts.add(part(each, null));
      }
    }
  }

  private static LocationPart part(String path, TypedComponentIdentifier identifier) {
    return new LocationPart() {

      @Override
      public String getPartPath() { return path; }

      @Override
      public Optional<TypedComponentIdentifier> getPartIdentifier() { return Optional.ofNullable(identifier); }
    };
  }

  @Override
  public String getLocation() { return location; }

  @Override
  public String getRootContainerName() { return flowName; }

  @Override
  public TypedComponentIdentifier getComponentIdentifier() { return identifier; }

  @Override
  public List<LocationPart> getParts() { return parts; }

  @Override
  public String toString() { return location; }
}
