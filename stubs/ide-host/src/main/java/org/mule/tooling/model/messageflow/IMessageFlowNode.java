// Stand-in for org.mule.tooling.model.messageflow.IMessageFlowNode (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public interface IMessageFlowNode {
  default org.mule.tooling.model.messageflow.PropertyCollection getProperties() { return null; }
}
