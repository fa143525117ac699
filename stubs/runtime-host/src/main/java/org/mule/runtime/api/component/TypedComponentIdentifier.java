// Stand-in for the runtime host type org.mule.runtime.api.component.TypedComponentIdentifier: called members only.
package org.mule.runtime.api.component;

public final class TypedComponentIdentifier {
  private ComponentIdentifier identifier;
  private ComponentType type;
  private TypedComponentIdentifier() {}
  private TypedComponentIdentifier(ComponentIdentifier identifier) { this.identifier = identifier; }
  public TypedComponentIdentifier(ComponentIdentifier identifier, ComponentType type) {
    this.identifier = identifier;
    this.type = type;
  }
  /** The identifier (namespace and name) of the component, as the host reads it from the app's configuration. */
  public static TypedComponentIdentifier of(ComponentIdentifier identifier) { return new TypedComponentIdentifier(identifier); }
  public ComponentIdentifier getIdentifier() { return identifier; }
  public ComponentType getType() { return type; }
  public enum ComponentType { OPERATION, SOURCE, SCOPE, ROUTER, ROUTE, CHAIN, FLOW, SUB_FLOW, ERROR_HANDLER, ON_ERROR, UNKNOWN }
}
