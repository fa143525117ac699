// generated
// Stand-in for org.mule.common.metadata.MetaDataProperties (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata;

public class MetaDataProperties {
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getFields() { return null; }
}
