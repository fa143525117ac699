// Stand-in for the runtime host's ModuleNamespace.
package org.mule.runtime.api.el;

import java.util.Arrays;
public final class ModuleNamespace {
  private final String[] elements;
  public ModuleNamespace(String... elements) { this.elements = elements; }
  public String[] getElements() { return elements; }
  public String toString() { return String.join("::", elements); }
  public boolean equals(Object o) { return o instanceof ModuleNamespace && Arrays.equals(elements, ((ModuleNamespace) o).elements); }
  public int hashCode() { return Arrays.hashCode(elements); }
}
