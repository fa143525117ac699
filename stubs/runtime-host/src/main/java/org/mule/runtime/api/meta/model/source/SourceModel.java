// Stand-in for the runtime host type org.mule.runtime.api.meta.model.source.SourceModel: called members only.
package org.mule.runtime.api.meta.model.source;

import java.util.Optional;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
public interface SourceModel extends ConnectableComponentModel {
  boolean hasResponse();
  Optional<SourceCallbackModel> getSuccessCallback();
  Optional<SourceCallbackModel> getErrorCallback();
}
