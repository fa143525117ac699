// Stand-in for org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class ConnectorMetaData {
  public org.mule.common.metadata.MetaData getMetadata() { return null; }
}
