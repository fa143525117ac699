// Stand-in for org.mule.tooling.model.messageflow.util.TreeMuleConfigurationGenerator (the IDE that hosts the data-mapping editor): called members only; the configuration stand-in has no flows, so its tree has no
// message-processor nodes.
package org.mule.tooling.model.messageflow.util;

public class TreeMuleConfigurationGenerator {
  public org.mule.tooling.model.messageflow.util.TreeMuleConfiguration generateTreeConfiguration(java.lang.Object p0) { return new TreeMuleConfiguration(); }
  public org.mule.tooling.model.messageflow.util.TreeMuleConfiguration generateTreeConfiguration(org.mule.tooling.model.messageflow.MuleConfiguration p0) { return new TreeMuleConfiguration(); }
}
