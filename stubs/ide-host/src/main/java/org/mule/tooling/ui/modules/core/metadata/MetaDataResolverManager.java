// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetaDataResolverManager {
  public static org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager getDefault() { return null; }
  public org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager.Resolver getResolver(org.mule.tooling.model.messageflow.util.IMessageProcessorNode p0) { return null; }
  public static class Resolver {
    public org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData getInputMetadata(java.lang.Object... context) { return null; }
    public org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData getOutputMetadata(java.lang.Object... context) { return null; }
  }
}
