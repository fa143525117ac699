// Stand-in for org.mule.tooling.core.model.IMuleApplicationProject (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.model;

public interface IMuleApplicationProject extends org.mule.tooling.core.model.IMuleProject {
  default org.eclipse.core.resources.IFolder getDataMappingsFolder() { return null; }
  default org.eclipse.jdt.core.IJavaProject getJavaProject() { return null; }
}
