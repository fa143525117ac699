// Stand-in for org.mule.common.metadata.JSONSchemaMetadataModelFactory (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class JSONSchemaMetadataModelFactory {
  public org.mule.common.metadata.MetaDataModel buildModel(java.lang.String p0) { return null; }
}
