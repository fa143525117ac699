// Stand-in for org.mule.tooling.model.messageflow.MessageFlowEntity (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class MessageFlowEntity extends org.mule.tooling.model.messageflow.GlobalElement {
}
