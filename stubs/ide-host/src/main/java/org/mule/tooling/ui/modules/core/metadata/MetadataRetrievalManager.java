// Stand-in for org.mule.tooling.ui.modules.core.metadata.MetadataRetrievalManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.metadata;

public class MetadataRetrievalManager {
  public java.lang.Object retrieveMetadataKeys(org.mule.tooling.model.messageflow.MuleConfiguration p0, org.mule.tooling.core.model.IMuleApplicationProject p1, java.lang.String p2) { return null; }
}
