// Stand-in for org.mule.tooling.core.MuleCorePlugin (the IDE that hosts the data-mapping editor): the IDE's design
// context (the project being edited), its event bus, its log (standard error) and the class loaders of the runtimes
// the IDE runs previews on.
package org.mule.tooling.core;

public class MuleCorePlugin {
  private static final MuleCorePlugin INSTANCE = new MuleCorePlugin();
  private static final DesignContext DESIGN_CONTEXT = new DesignContext();
  private static final org.mule.tooling.utils.eventbus.EventBus EVENT_BUS = new org.mule.tooling.utils.eventbus.EventBus();
  private static final ModuleManager MODULE_MANAGER = new ModuleManager();
  private final ClassLoaderCache classLoaderCache = new ClassLoaderCache();

  public static org.mule.tooling.core.MuleCorePlugin.DesignContext getDesignContext() { return DESIGN_CONTEXT; }
  public static org.mule.tooling.utils.eventbus.EventBus getEventBus() { return EVENT_BUS; }
  public static org.mule.tooling.core.MuleCorePlugin getInstance() { return INSTANCE; }
  public static org.mule.tooling.core.MuleCorePlugin.ModuleManager getModuleManager() { return MODULE_MANAGER; }
  public org.mule.tooling.core.MuleCorePlugin.ClassLoaderCache getMuleRuntimeClassloaderCache() { return classLoaderCache; }
  public static java.lang.Object logError(java.lang.String message, java.lang.Object error) { log("ERROR", message, error); return null; }
  public static java.lang.Object logInfo(java.lang.String message) { log("INFO", message, null); return null; }
  public static java.lang.Object logWarning(java.lang.String message) { log("WARNING", message, null); return null; }
  public static java.lang.Object logWarning(java.lang.String message, org.eclipse.core.runtime.CoreException error) { log("WARNING", message, error); return null; }

  private static void log(String level, String message, Object error) {
    System.err.println("[" + level + "] " + message);
    if (error instanceof Throwable) { ((Throwable) error).printStackTrace(); }
  }

  /** One class loader per runtime: the runtime's libraries over the given parent. */
  public static class ClassLoaderCache {
    private final java.util.Map<ServerKey, java.net.URLClassLoader> loaders = new java.util.HashMap<>();

    public synchronized java.net.URLClassLoader getDataMapperClassLoader(org.mule.tooling.core.model.IMuleProject project, java.lang.ClassLoader parent) {
      org.mule.tooling.core.runtime.server.ServerDefinition server = project.getServerDefinition();
      return loaders.computeIfAbsent(new ServerKey(server, parent), k -> new java.net.URLClassLoader(server.getLibraries(), parent));
    }

    private static final class ServerKey {
      private final Object server;
      private final Object parent;
      ServerKey(Object server, Object parent) { this.server = server; this.parent = parent; }
      @Override public boolean equals(Object o) { return o instanceof ServerKey && ((ServerKey) o).server == server && ((ServerKey) o).parent == parent; }
      @Override public int hashCode() { return System.identityHashCode(server) * 31 + System.identityHashCode(parent); }
    }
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
