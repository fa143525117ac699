// Stand-in for the runtime host's component location.
package org.mule.runtime.api.component.location;

import java.util.List;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface ComponentLocation {

  String getLocation();

  TypedComponentIdentifier getComponentIdentifier();

  List<LocationPart> getParts();
}
