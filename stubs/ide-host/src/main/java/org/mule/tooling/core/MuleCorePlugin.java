// generated
// Stand-in for org.mule.tooling.core.MuleCorePlugin (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core;

public class MuleCorePlugin {
  public static java.lang.Object getDesignContext() { return null; }
  public static java.lang.Object getEventBus() { return null; }
  public static java.lang.Object getInstance() { return null; }
  public static java.lang.Object getModuleManager() { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.lang.Object p1) { return null; }
  public static java.lang.Object logInfo(java.lang.String p0) { return null; }
  public static java.lang.Object logWarning(java.lang.String p0) { return null; }
  public static java.lang.Object logWarning(java.lang.String p0, org.eclipse.core.runtime.CoreException p1) { return null; }
}
