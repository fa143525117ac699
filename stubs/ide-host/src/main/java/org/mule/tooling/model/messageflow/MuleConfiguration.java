// Stand-in for org.mule.tooling.model.messageflow.MuleConfiguration (the IDE that hosts the data-mapping editor): a Mule
// configuration file's model, as far as its global entries.
package org.mule.tooling.model.messageflow;

public class MuleConfiguration {
  private final java.util.List<MessageFlowEntity> globalEntries = new java.util.ArrayList<>();
  public java.util.List<org.mule.tooling.model.messageflow.MessageFlowEntity> getGlobalEntries() { return globalEntries; }
}
