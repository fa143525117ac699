// Stand-in for org.mule.tooling.core.MuleCorePlugin (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core;

public class MuleCorePlugin {
  public static org.mule.tooling.core.MuleCorePlugin.DesignContext getDesignContext() { return null; }
  public static org.mule.tooling.utils.eventbus.EventBus getEventBus() { return null; }
  public static org.mule.tooling.core.MuleCorePlugin getInstance() { return null; }
  public static org.mule.tooling.core.MuleCorePlugin.ModuleManager getModuleManager() { return null; }
  public org.mule.tooling.core.MuleCorePlugin.ClassLoaderCache getMuleRuntimeClassloaderCache() { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.lang.Object p1) { return null; }
  public static java.lang.Object logInfo(java.lang.String p0) { return null; }
  public static java.lang.Object logWarning(java.lang.String p0) { return null; }
  public static java.lang.Object logWarning(java.lang.String p0, org.eclipse.core.runtime.CoreException p1) { return null; }
  public static class ClassLoaderCache {
    public java.net.URLClassLoader getDataMapperClassLoader(org.mule.tooling.core.model.IMuleProject p0, java.lang.ClassLoader p1) { return null; }
  }
  public static class DesignContext {
    private org.mule.tooling.core.model.IMuleProject project;
    public org.mule.tooling.core.model.IMuleProject getMuleProject() { return project; }
    public void setMuleProject(org.mule.tooling.core.model.IMuleProject project) { this.project = project; }
  }
  public static class ModuleManager {
    public org.mule.tooling.model.module.GlobalDefinition getGlobal(java.lang.String id) { return null; }
    public org.eclipse.swt.graphics.Image getIconImage(java.lang.String id) { return null; }
  }
}
