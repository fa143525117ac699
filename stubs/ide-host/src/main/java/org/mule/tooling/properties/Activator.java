// Stand-in for org.mule.tooling.properties.Activator (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties;

public class Activator {
  public static java.lang.Object logWarning(java.lang.String p0) { return null; }
}
