// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetadataHelpers (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetadataHelpers {
  public static java.lang.String getTypeAttributeName(org.mule.tooling.model.messageflow.IMessageFlowNode p0) { return null; }
  public static java.lang.String getTypeAttributeName(org.mule.tooling.model.messageflow.PatternNode p0) { return null; }
}
