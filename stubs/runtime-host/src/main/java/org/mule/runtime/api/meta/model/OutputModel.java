// Stand-in for the runtime host type org.mule.runtime.api.meta.model.OutputModel: called members only.
package org.mule.runtime.api.meta.model;

import org.mule.metadata.api.model.MetadataType;
public interface OutputModel {
  MetadataType getType();
}
