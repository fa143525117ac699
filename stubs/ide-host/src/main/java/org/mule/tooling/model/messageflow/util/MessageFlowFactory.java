// Stand-in for org.mule.tooling.model.messageflow.util.MessageFlowFactory (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public class MessageFlowFactory {
  public static org.mule.tooling.model.messageflow.GlobalElement createGlobalElement(org.mule.tooling.model.module.GlobalDefinition p0) { return null; }
}
