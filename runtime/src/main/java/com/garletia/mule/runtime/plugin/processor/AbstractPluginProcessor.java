package com.garletia.mule.runtime.plugin.processor;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

/**
 * Applies each hook only to plugins that {@link #accepts} approves; the hooks do nothing unless overridden.
 */
public abstract class AbstractPluginProcessor implements PluginProcessor {

  /**
   * The hook methods are final so the accepts check cannot be bypassed; subclasses override only
   * the do-methods.
   */
  @Override
  public final void initialisePlugin(ManagedMulePlugin managedPlugin) {
    if (accepts(managedPlugin)) {
      doInitializePlugin(managedPlugin);
    }
  }

  @Override
  public final void startPlugin(ManagedMulePlugin managedPlugin) {
    if (accepts(managedPlugin)) {
      doStartPlugin(managedPlugin);
    }
  }

  @Override
  public final void stopPlugin(ManagedMulePlugin managedPlugin) {
    if (accepts(managedPlugin)) {
      doStopPlugin(managedPlugin);
    }
  }

  @Override
  public final void disposePlugin(ManagedMulePlugin managedPlugin) {
    if (accepts(managedPlugin)) {
      doDisposePlugin(managedPlugin);
    }
  }

  /**
   * Called again for every phase, so the result may differ between phases of the same plugin.
   */
  protected abstract boolean accepts(ManagedMulePlugin managedPlugin);

  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {}

  protected void doStartPlugin(ManagedMulePlugin managedPlugin) {}

  protected void doStopPlugin(ManagedMulePlugin managedPlugin) {}

  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {}
}
