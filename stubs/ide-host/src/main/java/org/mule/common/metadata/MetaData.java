// Stand-in for org.mule.common.metadata.MetaData (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface MetaData {
  default java.lang.Object getFieldNamesMap() { return null; }
  default java.lang.String getLabelOrName() { return null; }
  default org.mule.common.metadata.MetaDataModel getPayload() { return null; }
  default org.mule.common.metadata.MetaDataProperties getProperties(org.mule.common.metadata.MetaDataPropertyScope scope) { return null; }
}
