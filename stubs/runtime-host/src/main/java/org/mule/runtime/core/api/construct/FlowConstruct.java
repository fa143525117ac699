// Stand-in for the runtime host's FlowConstruct.
package org.mule.runtime.core.api.construct;

import org.mule.runtime.api.component.Component;
public interface FlowConstruct extends Component {
  String getName();
  String getServerId();
  String getUniqueIdString();
  // The flow's statistics and app context: a flow that keeps none answers null.
  default org.mule.runtime.core.api.management.stats.FlowConstructStatistics getStatistics() { return null; }
  default org.mule.runtime.core.api.MuleContext getMuleContext() { return null; }
}
