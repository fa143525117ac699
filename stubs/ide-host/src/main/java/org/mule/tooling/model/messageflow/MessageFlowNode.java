// Stand-in for org.mule.tooling.model.messageflow.MessageFlowNode (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class MessageFlowNode {
}
