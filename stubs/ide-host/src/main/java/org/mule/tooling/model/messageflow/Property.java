// Stand-in for org.mule.tooling.model.messageflow.Property (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class Property {
  public Property() { }
  public Property(java.lang.String name, java.lang.String value) { this.name = name; this.value = value; }
  private java.lang.String name;
  private java.lang.String value;
  public java.lang.String getName() { return name; }
  public java.lang.String getValue() { return value; }
  public void setName(java.lang.String name) { this.name = name; }
  public void setValue(java.lang.String value) { this.value = value; }
}
