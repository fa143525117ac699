// Stand-in for org.mule.tooling.messageflow.util.IMuleFlowProvider (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.util;

public interface IMuleFlowProvider {
  default java.lang.Object getConfigForFlow(java.lang.Object p0) { return null; }
  default org.mule.tooling.model.messageflow.Container getFlowByName(java.lang.String p0) { return null; }
  default java.util.Collection<org.mule.tooling.model.messageflow.Container> getFlows() { return null; }
}
