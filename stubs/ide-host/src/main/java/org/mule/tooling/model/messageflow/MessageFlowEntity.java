// Stand-in for org.mule.tooling.model.messageflow.MessageFlowEntity (the IDE that hosts the data-mapping editor): an
// entry of a Mule configuration's model; global elements are entries.
package org.mule.tooling.model.messageflow;

public class MessageFlowEntity {
}
