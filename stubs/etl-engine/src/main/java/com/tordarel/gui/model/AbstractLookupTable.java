// generated
// Stand-in for com.tordarel.gui.model.AbstractLookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class AbstractLookupTable {
  public AbstractLookupTable() { }
  public AbstractLookupTable(java.lang.String p0, java.lang.String p1, com.tordarel.gui.model.descriptors.DescriptorBase p2) { }
  public static java.lang.String METADATA_PROPERTY;
  public static java.lang.String NAME_PROPERTY;
  public static java.lang.String TYPE_PROPERTY;
  public com.tordarel.gui.model.LookupTable createCopy() { return null; }
  public java.lang.Object getDescriptor() { return null; }
  public java.lang.String getId() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
  public java.lang.Object setPropertiesFromProperties(java.util.Properties p0) { return null; }
}
