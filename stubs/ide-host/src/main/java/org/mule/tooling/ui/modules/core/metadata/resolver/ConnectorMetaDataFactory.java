// Stand-in for org.mule.tooling.ui.modules.core.metadata.resolver.ConnectorMetaDataFactory (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata.resolver;

public class ConnectorMetaDataFactory {
  public static org.mule.common.metadata.MetaData createEmptyMetadata() { return null; }
}
