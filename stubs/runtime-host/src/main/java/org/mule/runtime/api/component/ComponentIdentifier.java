// Stand-in for the runtime host type org.mule.runtime.api.component.ComponentIdentifier: called members only.
package org.mule.runtime.api.component;

import java.util.Objects;
public interface ComponentIdentifier {
  String getNamespace();
  String getName();
  static Builder builder() { return new Builder(); }
  /** "namespace:name", or just "name" in the mule namespace. */
  static ComponentIdentifier buildFromStringRepresentation(String identifier) {
    int colon = identifier.indexOf(':');
    return colon < 0 ? builder().namespace("mule").name(identifier).build()
        : builder().namespace(identifier.substring(0, colon)).name(identifier.substring(colon + 1)).build();
  }
  final class Builder {
    private String namespace;
    private String name;
    public Builder namespace(String namespace) { this.namespace = namespace; return this; }
    public Builder name(String name) { this.name = name; return this; }
    public ComponentIdentifier build() {
      String ns = namespace;
      String n = name;
      return new ComponentIdentifier() {
        @Override public String getNamespace() { return ns; }
        @Override public String getName() { return n; }
        @Override public boolean equals(Object o) {
          return o instanceof ComponentIdentifier && Objects.equals(ns, ((ComponentIdentifier) o).getNamespace())
              && Objects.equals(n, ((ComponentIdentifier) o).getName());
        }
        @Override public int hashCode() { return Objects.hash(ns, n); }
        @Override public String toString() { return ns + ":" + n; }
      };
    }
  }
}
