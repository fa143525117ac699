// Stand-in for the runtime host's FlowConstruct.
package org.mule.runtime.core.api.construct;

import org.mule.runtime.api.component.Component;
public interface FlowConstruct extends Component {
  String getName();
  String getServerId();
  String getUniqueIdString();
}
