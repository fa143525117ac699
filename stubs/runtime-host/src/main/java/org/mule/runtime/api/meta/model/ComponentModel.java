// Stand-in for the runtime host type org.mule.runtime.api.meta.model.ComponentModel: called members only.
package org.mule.runtime.api.meta.model;

import java.util.Optional;
import org.mule.runtime.api.meta.model.parameter.ParameterizedModel;
public interface ComponentModel extends ParameterizedModel {
  String getName();
  default <T extends ModelProperty> Optional<T> getModelProperty(Class<T> propertyType) { return Optional.empty(); }
}
