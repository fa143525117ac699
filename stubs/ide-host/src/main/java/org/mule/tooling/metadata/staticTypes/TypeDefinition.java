// Stand-in for org.mule.tooling.metadata.staticTypes.TypeDefinition (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.staticTypes;

public class TypeDefinition {
  public java.util.List<org.mule.tooling.metadata.staticTypes.TypeDefinition> getGenerics() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
  public java.lang.String getTypeName() { return null; }
}
