// Stand-in for com.tordarel.gui.model.AbstractLookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public abstract class AbstractLookupTable extends com.tordarel.gui.model.LookupTable {
  public AbstractLookupTable() { }
  public AbstractLookupTable(java.lang.String id, java.lang.String type, com.tordarel.gui.model.descriptors.DescriptorBase descriptor) { this.id = id; this.type = type; this.descriptor = descriptor; }
  public static java.lang.String METADATA_PROPERTY = "metadata";
  public static java.lang.String NAME_PROPERTY = "name";
  public static java.lang.String TYPE_PROPERTY = "type";
  private com.tordarel.gui.model.descriptors.DescriptorBase descriptor;
  private java.lang.String id;
  private java.lang.String type;
  public abstract com.tordarel.gui.model.LookupTable createCopy();
  public com.tordarel.gui.model.descriptors.DescriptorBase getDescriptor() { return descriptor; }
  public java.lang.String getId() { return id; }
  public java.lang.String getType() { return type; }
  public void setPropertiesFromProperties(java.util.Properties properties) { if (properties != null) { for (java.lang.String key : properties.stringPropertyNames()) { setPropertyValue(key, properties.getProperty(key)); } } }
}
