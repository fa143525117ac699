// Stand-in for org.mule.common.metadata.MetaDataProperties (the IDE that hosts the data-mapping editor): the fields
// (variables, properties) of one scope of a message's metadata.
package org.mule.common.metadata;

public class MetaDataProperties {
  private final java.util.Set<org.mule.common.metadata.MetaDataField> fields = new java.util.LinkedHashSet<>();
  public java.util.Set<org.mule.common.metadata.MetaDataField> getFields() { return fields; }
}
