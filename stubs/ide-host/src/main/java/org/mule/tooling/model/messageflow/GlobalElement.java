// Stand-in for org.mule.tooling.model.messageflow.GlobalElement (the IDE that hosts the data-mapping editor): a global
// element of a Mule configuration, its name and properties.
package org.mule.tooling.model.messageflow;

public class GlobalElement extends MessageFlowEntity {
  private String name;
  private PropertyCollection properties = new PropertyCollection();
  public java.lang.String getName() { return name; }
  public org.mule.tooling.model.messageflow.PropertyCollection getProperties() { return properties; }
  public java.lang.Object setName(java.lang.String name) { this.name = name; return null; }
  public java.lang.Object setProperties(org.mule.tooling.model.messageflow.PropertyCollection properties) { this.properties = properties; return null; }
}
