// Stand-in for the runtime host type org.mule.metadata.api.model.ObjectFieldType: called members only.
package org.mule.metadata.api.model;

public interface ObjectFieldType extends MetadataType {
  String getKeyName();
  MetadataType getValue();
}
