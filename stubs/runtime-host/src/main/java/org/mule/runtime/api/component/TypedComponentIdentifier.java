// Stand-in for the runtime host type org.mule.runtime.api.component.TypedComponentIdentifier: called members only.
package org.mule.runtime.api.component;

public final class TypedComponentIdentifier {
  private final ComponentIdentifier identifier;
  private final ComponentType type;
  public TypedComponentIdentifier(ComponentIdentifier identifier, ComponentType type) {
    this.identifier = identifier;
    this.type = type;
  }
  public ComponentIdentifier getIdentifier() { return identifier; }
  public ComponentType getType() { return type; }
  public enum ComponentType { OPERATION, SOURCE, SCOPE, ROUTER, ROUTE, CHAIN, FLOW, SUB_FLOW, ERROR_HANDLER, ON_ERROR, UNKNOWN }
}
