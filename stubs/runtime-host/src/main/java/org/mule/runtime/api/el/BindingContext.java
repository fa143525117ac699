// Stand-in for the runtime host's expression binding context: called members only.
package org.mule.runtime.api.el;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

public class BindingContext {

  private final Map<String, TypedValue<?>> bindings;

  private BindingContext(Map<String, TypedValue<?>> bindings) {
    this.bindings = bindings;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Optional<TypedValue<?>> lookup(String identifier) {
    return Optional.ofNullable(bindings.get(identifier));
  }

  public static class Builder {

    private final Map<String, TypedValue<?>> bindings = new HashMap<>();

    public Builder addBinding(String identifier, TypedValue<?> value) {
      bindings.put(identifier, value);
      return this;
    }

    public BindingContext build() {
      return new BindingContext(new HashMap<>(bindings));
    }
  }
}
