// Stand-in for the runtime host type org.mule.metadata.api.ClassTypeLoader: called members only.
package org.mule.metadata.api;

import java.util.Optional;
import org.mule.metadata.api.model.MetadataType;
public interface ClassTypeLoader {
  Optional<MetadataType> load(String typeIdentifier);
}
