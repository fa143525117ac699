// Stand-in for the runtime host type org.mule.runtime.api.meta.model.parameter.ParameterGroupModel: called members only.
package org.mule.runtime.api.meta.model.parameter;

import java.util.List;
public interface ParameterGroupModel {
  String getName();
  List<ParameterModel> getParameterModels();
}
