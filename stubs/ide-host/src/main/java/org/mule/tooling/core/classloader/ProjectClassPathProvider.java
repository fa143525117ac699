// generated
// Stand-in for org.mule.tooling.core.classloader.ProjectClassPathProvider (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.classloader;

public class ProjectClassPathProvider {
  public java.lang.Object getClassPath(org.mule.tooling.core.model.IMuleProject p0) { return null; }
  public java.lang.Object getClassPathWithServer(org.mule.tooling.core.model.IMuleApplicationProject p0, java.lang.ClassLoader p1) { return null; }
}
