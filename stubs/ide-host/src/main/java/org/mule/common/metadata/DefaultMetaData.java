// generated
// Stand-in for org.mule.common.metadata.DefaultMetaData (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class DefaultMetaData extends org.mule.common.metadata.MetaData {
  public DefaultMetaData() { }
  public DefaultMetaData(org.mule.common.metadata.MetaDataModel p0) { }
  public DefaultMetaData(org.mule.common.metadata.XmlMetaDataModel p0) { }
}
