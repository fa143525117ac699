// Stand-in for the runtime host type org.mule.metadata.message.api.el.TypeBindings: called members only.
package org.mule.metadata.message.api.el;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import org.mule.metadata.api.model.MetadataType;
public final class TypeBindings {
  private final Map<String, MetadataType> bindings;
  private TypeBindings(Map<String, MetadataType> bindings) { this.bindings = bindings; }
  public static Builder builder() { return new Builder(); }
  public Optional<MetadataType> lookup(String name) { return Optional.ofNullable(bindings.get(name)); }
  public static final class Builder {
    private final Map<String, MetadataType> bindings = new LinkedHashMap<>();
    public Builder addBinding(String name, MetadataType type) { bindings.put(name, type); return this; }
    public TypeBindings build() { return new TypeBindings(new LinkedHashMap<>(bindings)); }
  }
}
