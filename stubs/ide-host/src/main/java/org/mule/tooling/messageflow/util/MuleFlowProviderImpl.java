// Stand-in for org.mule.tooling.messageflow.util.MuleFlowProviderImpl (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.util;

public class MuleFlowProviderImpl implements org.mule.tooling.messageflow.util.IMuleFlowProvider {
  public MuleFlowProviderImpl() { }
  public MuleFlowProviderImpl(org.mule.tooling.core.model.IMuleApplicationProject p0, java.lang.Object p1) { }
}
