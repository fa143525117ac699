// generated
// Stand-in for org.mule.tooling.core.runtime.server.ServerDefinition (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.runtime.server;

public class ServerDefinition {
  public java.lang.Object compareVersionTo(java.lang.String p0) { return null; }
  public java.lang.Object getVersion() { return null; }
}
