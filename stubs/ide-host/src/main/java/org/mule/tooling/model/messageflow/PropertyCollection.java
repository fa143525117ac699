// Stand-in for org.mule.tooling.model.messageflow.PropertyCollection (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow;

public class PropertyCollection extends org.mule.common.metadata.MetaDataProperties {
  public java.lang.Object add(org.mule.tooling.model.messageflow.Property p0) { return null; }
  public java.lang.Object addProperty(org.mule.tooling.model.messageflow.Property p0) { return null; }
  public java.lang.String getName() { return null; }
  public java.util.List<org.mule.tooling.model.messageflow.Property> getProperties() { return null; }
  public org.mule.tooling.model.messageflow.Property getProperty(java.lang.String p0) { return null; }
  public java.util.List<org.mule.tooling.model.messageflow.PropertyCollection> getPropertyCollections() { return null; }
  public java.lang.Object setName(java.lang.String p0) { return null; }
}
