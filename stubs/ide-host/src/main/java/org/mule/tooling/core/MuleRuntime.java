// Stand-in for org.mule.tooling.core.MuleRuntime (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core;

public class MuleRuntime {
  public static org.mule.tooling.core.model.IMuleProject create(org.eclipse.core.resources.IProject p0) throws org.eclipse.core.runtime.CoreException { return null; }
}
