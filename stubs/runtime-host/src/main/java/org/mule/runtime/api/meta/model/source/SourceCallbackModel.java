// Stand-in for the runtime host type org.mule.runtime.api.meta.model.source.SourceCallbackModel: called members only.
package org.mule.runtime.api.meta.model.source;

import java.util.List;
import org.mule.runtime.api.meta.model.parameter.ParameterGroupModel;
public interface SourceCallbackModel {
  List<ParameterGroupModel> getParameterGroupModels();
}
