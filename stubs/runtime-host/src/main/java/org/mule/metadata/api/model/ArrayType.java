// Stand-in for the runtime host type org.mule.metadata.api.model.ArrayType: called members only.
package org.mule.metadata.api.model;

public interface ArrayType extends MetadataType {
  MetadataType getType();
}
