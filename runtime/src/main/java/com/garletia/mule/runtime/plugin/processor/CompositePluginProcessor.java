package com.garletia.mule.runtime.plugin.processor;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

import java.util.LinkedList;
import java.util.List;

/**
 * Forwards every lifecycle call to its processors in the order they were added.
 */
public class CompositePluginProcessor implements PluginProcessor {

  /**
   * Processors run in the order added. An exception stops the remaining ones and reaches the
   * manager.
   */
  private final List<PluginProcessor> processors = new LinkedList<>();

  @Override
  public void initialisePlugin(ManagedMulePlugin managedPlugin) {
    processors.forEach(p -> p.initialisePlugin(managedPlugin));
  }

  @Override
  public void startPlugin(ManagedMulePlugin managedPlugin) {
    processors.forEach(p -> p.startPlugin(managedPlugin));
  }

  @Override
  public void stopPlugin(ManagedMulePlugin managedPlugin) {
    processors.forEach(p -> p.stopPlugin(managedPlugin));
  }

  @Override
  public void disposePlugin(ManagedMulePlugin managedPlugin) {
    processors.forEach(p -> p.disposePlugin(managedPlugin));
  }

  public void addProcessor(PluginProcessor processor) {
    // Null is rejected here so forwarding never meets a null processor.
    if (processor == null) {
      throw new IllegalArgumentException("Processor cannot be null");
    }
    processors.add(processor);
  }
}
