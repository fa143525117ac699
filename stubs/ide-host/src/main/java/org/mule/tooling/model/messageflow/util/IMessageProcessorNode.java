// Stand-in for org.mule.tooling.model.messageflow.util.IMessageProcessorNode (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public interface IMessageProcessorNode<T> {
  default java.lang.Object getValue() { return null; }
}
