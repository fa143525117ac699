// Stand-in for the runtime host type org.mule.runtime.api.el.BindingContext: called members only.
package org.mule.runtime.api.el;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.metadata.TypedValue;
public final class BindingContext {
  private final Map<String, TypedValue<?>> bindings;
  private java.util.List<ExpressionModule> modules = new java.util.ArrayList<>();
  private BindingContext(Map<String, TypedValue<?>> bindings) { this.bindings = bindings; }
  public static Builder builder() { return new Builder(); }
  public static Builder builder(BindingContext context) { Builder b = new Builder(); b.bindings.putAll(context.bindings); b.modules.addAll(context.modules); return b; }
  public Optional<TypedValue> lookup(String identifier) { return Optional.ofNullable(bindings.get(identifier)); }
  public Collection<String> identifiers() { return Collections.unmodifiableSet(bindings.keySet()); }
  public Collection<ExpressionModule> modules() { return modules; }
  public static final class Builder {
    private final Map<String, TypedValue<?>> bindings = new LinkedHashMap<>();
    public Builder addBinding(String identifier, TypedValue<?> value) { bindings.put(identifier, value); return this; }
    private final java.util.List<ExpressionModule> modules = new java.util.ArrayList<>();
    public Builder addModule(ExpressionModule module) { modules.add(module); return this; }
    public Builder addAll(BindingContext context) { bindings.putAll(context.bindings); modules.addAll(context.modules); return this; }
    public BindingContext build() {
      BindingContext context = new BindingContext(new LinkedHashMap<>(bindings));
      context.modules = new java.util.ArrayList<>(modules);
      return context;
    }
  }
}
