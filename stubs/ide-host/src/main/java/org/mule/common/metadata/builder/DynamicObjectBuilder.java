// Stand-in for org.mule.common.metadata.builder.DynamicObjectBuilder (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata.builder;

public class DynamicObjectBuilder<T> {
  public org.mule.common.metadata.builder.DynamicObjectFieldBuilder<?> addDynamicObjectField(java.lang.String p0) { return null; }
  public org.mule.common.metadata.builder.DefaultMetaDataBuilder.ListBuilder addList(java.lang.String p0) { return null; }
  public java.lang.Object addSimpleField(java.lang.String p0, org.mule.common.metadata.datatype.DataType p1) { return null; }
}
