// generated
// Stand-in for org.mule.common.metadata.MetaData (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaData {
  public java.lang.Object getFieldNamesMap() { return null; }
  public java.lang.String getLabelOrName() { return null; }
  public org.mule.common.metadata.MetaDataModel getPayload() { return null; }
  public org.mule.tooling.model.messageflow.PropertyCollection getProperties(java.lang.String p0) { return null; }
}
