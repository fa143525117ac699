// generated
// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetaDataResolverManager {
  public static org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager getDefault() { return null; }
  public java.lang.Object getResolver(org.mule.tooling.model.messageflow.util.IMessageProcessorNode p0) { return null; }
}
