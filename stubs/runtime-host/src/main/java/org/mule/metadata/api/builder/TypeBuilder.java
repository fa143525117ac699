// Stand-in for the runtime host type org.mule.metadata.api.builder.TypeBuilder: called members only.
package org.mule.metadata.api.builder;

import org.mule.metadata.api.model.MetadataType;
public interface TypeBuilder<T extends MetadataType> {
  T build();
}
