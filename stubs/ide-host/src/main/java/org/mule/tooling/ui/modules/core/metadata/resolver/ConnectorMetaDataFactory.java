// Stand-in for org.mule.tooling.ui.modules.core.metadata.resolver.ConnectorMetaDataFactory (the IDE that hosts the data-mapping editor): called members only; empty metadata has an
// unknown payload.
package org.mule.tooling.ui.modules.core.metadata.resolver;

public class ConnectorMetaDataFactory {
  public static org.mule.common.metadata.MetaData createEmptyMetadata() { return new org.mule.common.metadata.DefaultMetaData(new org.mule.common.metadata.DefaultUnknownMetaDataModel()); }
}
