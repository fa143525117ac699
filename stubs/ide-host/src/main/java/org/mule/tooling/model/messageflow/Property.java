// generated
// Stand-in for org.mule.tooling.model.messageflow.Property (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class Property extends java.lang.String {
  public Property() { }
  public Property(java.lang.String p0, java.lang.String p1) { }
  public java.lang.String getName() { return null; }
  public boolean getValue() { return false; }
  public java.lang.Object setName(java.lang.String p0) { return null; }
  public java.lang.Object setValue(java.lang.Object p0) { return null; }
  public java.lang.Object setValue(java.lang.String p0) { return null; }
}
