// Stand-in for com.tordarel.gui.model.descriptors.PropertyDescriptor (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.descriptors;

public class PropertyDescriptor {
  public PropertyDescriptor() { }
  public PropertyDescriptor(java.lang.String p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4) { }
  public PropertyDescriptor(java.lang.String p0, java.lang.String p1, java.lang.String p2, boolean p3, boolean p4, java.lang.String p5) { }
}
