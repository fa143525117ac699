// Stand-in for the runtime host's DefaultExpressionModuleBuilder.
package org.mule.runtime.core.internal.el;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.el.ExpressionModule;
import org.mule.runtime.api.el.ModuleNamespace;
import org.mule.runtime.api.metadata.TypedValue;
public class DefaultExpressionModuleBuilder implements ExpressionModule.Builder {
  private final ModuleNamespace namespace;
  private final Map<String, TypedValue> bindings = new LinkedHashMap<>();
  public DefaultExpressionModuleBuilder(ModuleNamespace namespace) { this.namespace = namespace; }
  public ExpressionModule.Builder addBinding(String identifier, TypedValue<?> value) { bindings.put(identifier, value); return this; }
  public ExpressionModule build() {
    Map<String, TypedValue> copy = new LinkedHashMap<>(bindings);
    return new ExpressionModule() {
      public ModuleNamespace namespace() { return namespace; }
      public Collection<String> identifiers() { return copy.keySet(); }
      public Optional<TypedValue> lookup(String identifier) { return Optional.ofNullable(copy.get(identifier)); }
    };
  }
}
