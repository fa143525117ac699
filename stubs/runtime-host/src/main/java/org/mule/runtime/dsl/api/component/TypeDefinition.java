// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.TypeDefinition: called members only.
package org.mule.runtime.dsl.api.component;

public final class TypeDefinition<T> {
  private final Class<T> type;
  private TypeDefinition(Class<T> type) { this.type = type; }
  public static <T> TypeDefinition<T> fromType(Class<T> type) { return new TypeDefinition<>(type); }
  public Class<T> getType() { return type; }
}
