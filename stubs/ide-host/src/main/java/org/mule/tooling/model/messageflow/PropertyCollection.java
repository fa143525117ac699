// Stand-in for org.mule.tooling.model.messageflow.PropertyCollection (the IDE that hosts the data-mapping editor): the
// properties of a flow element, by name, and its nested property collections.
package org.mule.tooling.model.messageflow;

public class PropertyCollection extends org.mule.common.metadata.MetaDataProperties {
  private String name;
  private final java.util.List<Property> properties = new java.util.ArrayList<>();
  private final java.util.List<PropertyCollection> collections = new java.util.ArrayList<>();

  public java.lang.Object add(org.mule.tooling.model.messageflow.Property property) { properties.add(property); return null; }
  /** Sets the property: one of the same name is replaced. */
  public java.lang.Object addProperty(org.mule.tooling.model.messageflow.Property property) {
    properties.removeIf(p -> p.getName() != null && p.getName().equals(property.getName()));
    properties.add(property);
    return null;
  }
  public java.lang.String getName() { return name; }
  public java.util.List<org.mule.tooling.model.messageflow.Property> getProperties() { return properties; }
  public org.mule.tooling.model.messageflow.Property getProperty(java.lang.String name) {
    for (Property p : properties) { if (name.equals(p.getName())) { return p; } }
    return null;
  }
  public java.util.List<org.mule.tooling.model.messageflow.PropertyCollection> getPropertyCollections() { return collections; }
  public java.lang.Object setName(java.lang.String name) { this.name = name; return null; }
}
