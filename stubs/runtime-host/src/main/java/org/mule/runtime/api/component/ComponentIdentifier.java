// Stand-in for the runtime host's component identifier (namespace:name).
package org.mule.runtime.api.component;

import java.util.Objects;

public final class ComponentIdentifier {

  private final String namespace;
  private final String name;

  private ComponentIdentifier(String namespace, String name) {
    this.namespace = namespace;
    this.name = name;
  }

  public static ComponentIdentifier buildFromStringRepresentation(String identifier) {
    int colon = identifier.indexOf(':');
    return colon < 0 ? new ComponentIdentifier("mule", identifier)
        : new ComponentIdentifier(identifier.substring(0, colon), identifier.substring(colon + 1));
  }

  public String getNamespace() { return namespace; }

  public String getName() { return name; }

  @Override
  public boolean equals(Object o) {
    return o instanceof ComponentIdentifier && namespace.equals(((ComponentIdentifier) o).namespace)
        && name.equals(((ComponentIdentifier) o).name);
  }

  @Override
  public int hashCode() { return Objects.hash(namespace, name); }

  @Override
  public String toString() { return namespace + ":" + name; }
}
