// Stand-in for the runtime host type org.mule.runtime.api.component.TypedComponentIdentifier: called members only.
package org.mule.runtime.api.component;

public final class TypedComponentIdentifier {
  private TypedComponentIdentifier() {}
  public enum ComponentType { OPERATION, SOURCE, SCOPE, ROUTER, ROUTE, CHAIN, FLOW, SUB_FLOW, ERROR_HANDLER, ON_ERROR, UNKNOWN }
}
