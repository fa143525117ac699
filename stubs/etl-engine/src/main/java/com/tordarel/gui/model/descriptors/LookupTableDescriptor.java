// Stand-in for com.tordarel.gui.model.descriptors.LookupTableDescriptor (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.descriptors;

public class LookupTableDescriptor extends com.tordarel.gui.model.descriptors.DescriptorBase {
  public static final com.tordarel.gui.model.descriptors.PropertyDescriptor ID_PROPERTY = new com.tordarel.gui.model.descriptors.PropertyDescriptor();
  public static final com.tordarel.gui.model.descriptors.PropertyDescriptor METADATA_PROPERTY = new com.tordarel.gui.model.descriptors.PropertyDescriptor();
  public static final com.tordarel.gui.model.descriptors.PropertyDescriptor NAME_PROPERTY = new com.tordarel.gui.model.descriptors.PropertyDescriptor();
  public static final com.tordarel.gui.model.descriptors.PropertyDescriptor TYPE_PROPERTY = new com.tordarel.gui.model.descriptors.PropertyDescriptor();
  public java.lang.Object setProperties(com.tordarel.gui.model.descriptors.PropertyDescriptor[] p0) { return null; }
}
