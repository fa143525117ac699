// generated
// Stand-in for org.mule.tooling.core.model.IMuleProject (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.model;

public interface IMuleProject {
  default org.eclipse.jdt.core.IJavaProject getJavaProject() { return null; }
  default java.lang.Object getMuleAppsFolder() { return null; }
  default org.mule.tooling.core.runtime.server.ServerDefinition getServerDefinition() { return null; }
}
