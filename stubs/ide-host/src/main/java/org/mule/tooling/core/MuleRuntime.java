// Stand-in for org.mule.tooling.core.MuleRuntime (the IDE that hosts the data-mapping editor): the Mule project model
// of a workspace project. The stand-in knows the project of the IDE's design context; another project is not a Mule
// project to it.
package org.mule.tooling.core;

public class MuleRuntime {
  public static org.mule.tooling.core.model.IMuleProject create(org.eclipse.core.resources.IProject project) throws org.eclipse.core.runtime.CoreException {
    org.mule.tooling.core.model.IMuleProject current = MuleCorePlugin.getDesignContext().getMuleProject();
    if (current != null && current.getJavaProject() != null && project.equals(current.getJavaProject().getProject())) {
      return current;
    }
    throw new org.eclipse.core.runtime.CoreException(new org.eclipse.core.runtime.Status(org.eclipse.core.runtime.IStatus.ERROR,
        "org.mule.tooling.core", "Not a Mule project: " + project.getName()));
  }
}
