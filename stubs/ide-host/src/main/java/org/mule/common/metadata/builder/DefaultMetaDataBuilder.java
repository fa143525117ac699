// Stand-in for org.mule.common.metadata.builder.DefaultMetaDataBuilder (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata.builder;

public class DefaultMetaDataBuilder {
  public org.mule.common.metadata.MetaDataModel build() { return null; }
  public org.mule.common.metadata.builder.DynamicObjectBuilder<?> createDynamicObject(java.lang.String p0) { return null; }
  public org.mule.common.metadata.builder.DefaultMetaDataBuilder.ListBuilder createList() { return null; }
  public org.mule.common.metadata.builder.DefaultMetaDataBuilder.XmlObjectBuilder createXmlObject(javax.xml.namespace.QName p0) { return null; }
  public static class ListBuilder {
    public org.mule.common.metadata.MetaDataModel build() { return null; }
    public org.mule.common.metadata.builder.DynamicObjectBuilder<?> ofDynamicObject(java.lang.String name) { return null; }
    public org.mule.common.metadata.builder.DefaultMetaDataBuilder.ListBuilder ofSimpleField(org.mule.common.metadata.datatype.DataType type) { return this; }
  }
  public static class XmlObjectBuilder {
    public XmlObjectBuilder addSchemaUrlList(java.net.URL[] schemas) { return this; }
    public org.mule.common.metadata.XmlMetaDataModel build() { return null; }
  }
}
