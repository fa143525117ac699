// Stand-in for the runtime host's typed component identifier.
package org.mule.runtime.api.component;

public final class TypedComponentIdentifier {

  public enum ComponentType {
    SOURCE, OPERATION, ROUTER, SCOPE, CHAIN, FLOW, UNKNOWN
  }

  private final ComponentIdentifier identifier;
  private final ComponentType type;

  public TypedComponentIdentifier(ComponentIdentifier identifier, ComponentType type) {
    this.identifier = identifier;
    this.type = type;
  }

  public ComponentIdentifier getIdentifier() { return identifier; }

  public ComponentType getType() { return type; }
}
