// Stand-in for org.mule.tooling.model.messageflow.util.TreeMuleConfiguration (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public class TreeMuleConfiguration {
  public org.mule.tooling.model.messageflow.util.IMessageProcessorNode searchNodeForEntity(java.lang.Object p0) { return null; }
  public org.mule.tooling.model.messageflow.util.IMessageProcessorNode searchNodeForEntity(org.mule.tooling.model.messageflow.Container p0) { return null; }
  public org.mule.tooling.model.messageflow.util.IMessageProcessorNode searchNodeForEntity(org.mule.tooling.model.messageflow.PatternNode p0) { return null; }
}
