// generated
// Stand-in for org.mule.common.metadata.XmlMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class XmlMetaDataModel {
  public java.util.List<java.io.InputStream> getSchemas() { return null; }
}
