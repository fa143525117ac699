// Stand-in for org.mule.common.metadata.MetaDataProperties (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataProperties {
  public java.util.Set<org.mule.common.metadata.MetaDataField> getFields() { return null; }
}
