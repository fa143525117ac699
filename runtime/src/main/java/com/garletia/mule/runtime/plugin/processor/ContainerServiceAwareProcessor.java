package com.garletia.mule.runtime.plugin.processor;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

import java.util.function.BiConsumer;

/**
 * Gives plugins that implement an aware interface a container service at initialization and clears it at disposal.
 *
 * @param <A> the aware interface
 * @param <S> the service it is given
 */
public abstract class ContainerServiceAwareProcessor<A, S> extends AbstractPluginProcessor {

  private final Class<A> awareType;
  private final BiConsumer<A, S> setter;
  private final S service;

  protected ContainerServiceAwareProcessor(Class<A> awareType, BiConsumer<A, S> setter, S service) {
    this.awareType = awareType;
    this.setter = setter;
    this.service = service;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    // accepts has already checked isInstance, so this cast succeeds.
    setter.accept(awareType.cast(managedPlugin.getPlugin()), service);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    // Clears the service so the plugin holds no reference after disposal. Start and stop do
    // nothing.
    setter.accept(awareType.cast(managedPlugin.getPlugin()), null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return awareType.isInstance(managedPlugin.getPlugin());
  }
}
