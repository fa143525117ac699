// Stand-in for org.mule.common.metadata.XmlMetaDataModel (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public interface XmlMetaDataModel extends org.mule.common.metadata.MetaDataModel {
  default javax.xml.namespace.QName getRootElement() { return null; }
  default java.util.List<java.io.InputStream> getSchemas() { return null; }
}
