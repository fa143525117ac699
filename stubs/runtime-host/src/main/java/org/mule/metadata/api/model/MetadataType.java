// Stand-in for the runtime host type org.mule.metadata.api.model.MetadataType: called members only.
package org.mule.metadata.api.model;

import java.util.Optional;
import org.mule.metadata.api.annotation.TypeAnnotation;
public interface MetadataType {
  MetadataFormat getMetadataFormat();
  <T extends TypeAnnotation> Optional<T> getAnnotation(Class<T> annotation);
}
