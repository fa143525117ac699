// Stand-in for the runtime host type org.mule.metadata.api.model.ObjectType: called members only.
package org.mule.metadata.api.model;

import java.util.Collection;
public interface ObjectType extends MetadataType {
  Collection<ObjectFieldType> getFields();
}
