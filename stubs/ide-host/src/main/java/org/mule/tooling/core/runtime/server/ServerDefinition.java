// Stand-in for org.mule.tooling.core.runtime.server.ServerDefinition (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.runtime.server;

public class ServerDefinition {
  public int compareVersionTo(java.lang.String p0) { return 0; }
  public java.lang.Object getVersion() { return null; }
}
