// generated
// Stand-in for com.tordarel.gui.model.descriptors.LookupTableDescriptor (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.descriptors;

public class LookupTableDescriptor {
  public java.lang.String ID_PROPERTY;
  public java.lang.String METADATA_PROPERTY;
  public java.lang.String NAME_PROPERTY;
  public java.lang.String TYPE_PROPERTY;
  public java.lang.Object setProperties(com.tordarel.gui.model.descriptors.PropertyDescriptor[] p0) { return null; }
}
