// Stand-in for org.mule.tooling.model.messageflow.util.TreeMuleConfigurationGenerator (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.util;

public class TreeMuleConfigurationGenerator {
  public org.mule.tooling.model.messageflow.util.TreeMuleConfiguration generateTreeConfiguration(java.lang.Object p0) { return null; }
  public org.mule.tooling.model.messageflow.util.TreeMuleConfiguration generateTreeConfiguration(org.mule.tooling.model.messageflow.MuleConfiguration p0) { return null; }
}
