// Stand-in for the runtime host type org.mule.metadata.api.model.UnionType: called members only.
package org.mule.metadata.api.model;

import java.util.List;
public interface UnionType extends MetadataType {
  List<MetadataType> getTypes();
}
