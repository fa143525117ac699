// Stand-in for org.mule.tooling.model.messageflow.MuleConfiguration (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class MuleConfiguration {
  public java.util.List<org.mule.tooling.model.messageflow.MessageFlowEntity> getGlobalEntries() { return null; }
}
