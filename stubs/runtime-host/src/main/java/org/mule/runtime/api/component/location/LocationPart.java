// Stand-in for the runtime host's part of a component location path.
package org.mule.runtime.api.component.location;

import java.util.Optional;

import org.mule.runtime.api.component.TypedComponentIdentifier;

public interface LocationPart {

  String getPartPath();

  Optional<TypedComponentIdentifier> getPartIdentifier();
}
