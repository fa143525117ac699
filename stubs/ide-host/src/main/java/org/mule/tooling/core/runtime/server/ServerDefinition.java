// Stand-in for org.mule.tooling.core.runtime.server.ServerDefinition (the IDE that hosts the data-mapping editor):
// a runtime the IDE knows, by its version and the libraries (jars, class folders) it runs on.
package org.mule.tooling.core.runtime.server;

public class ServerDefinition {
  private final String version;
  private final java.net.URL[] libraries;

  public ServerDefinition(String version, java.net.URL... libraries) {
    this.version = version;
    this.libraries = libraries;
  }

  /** Compares the version with the given one number by number: below 0, 0 or above 0. */
  public int compareVersionTo(java.lang.String other) {
    String[] a = version.split("[.-]");
    String[] b = other.split("[.-]");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      int x = i < a.length ? number(a[i]) : 0;
      int y = i < b.length ? number(b[i]) : 0;
      if (x != y) { return Integer.compare(x, y); }
    }
    return 0;
  }

  private static int number(String part) {
    try { return Integer.parseInt(part); } catch (NumberFormatException e) { return 0; }
  }

  public java.lang.Object getVersion() { return version; }

  public java.net.URL[] getLibraries() { return libraries.clone(); }
}
