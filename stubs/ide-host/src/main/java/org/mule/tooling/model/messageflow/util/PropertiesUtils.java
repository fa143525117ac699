// Stand-in for org.mule.tooling.model.messageflow.util.PropertiesUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public class PropertiesUtils {
  public static java.lang.Object addProperty(org.mule.tooling.model.messageflow.MessageFlowNode p0, org.mule.tooling.model.messageflow.Property p1) { return null; }
  public static org.mule.tooling.model.messageflow.Property getProperty(org.mule.tooling.model.messageflow.IMessageFlowNode p0, java.lang.String p1) { return null; }
  public static boolean isEmpty(org.mule.tooling.model.messageflow.Property p0) { return false; }
}
