/*
 * Builds a managed plugin from its descriptor in a fixed order. First it creates a dedicated class
 * loader under the shared parent, then a reflective instance of the descriptor's class with
 * container dependencies injected, then a proxy around that instance. Last come a configurer and a
 * property discoverer from the injected factories. The returned ManagedMulePlugin holds the
 * descriptor, the proxy and the class loader, and gets the configurer and discoverer set
 * afterwards. Failures in class loader creation, instantiation and injection are reported as
 * plugin exceptions naming the artifact id or class.
 */
package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.classloader.ClassLoaderInjectorInvocationHandler;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.core.internal.util.ClassUtils;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderFactory;
import org.mule.runtime.module.artifact.api.classloader.exception.ArtifactClassloaderCreationException;

/**
 * Creates instances of {@link MulePlugin} and manages it's {@link PluginConfigurer} for a given deployment
 */
public class MulePluginFactory implements PluginFactory {

  private final ArtifactClassLoaderFactory<ServerPluginDescriptor> classLoaderFactory;
  private final PluginConfigurerFactory configurerFactory;

  private final PluginPropertyDiscovererFactory propertyDiscovererFactory;
  /**
   * Supplies both the parent class loader and the lookup policy for every plugin class loader this
   * factory creates.
   */
  private final ArtifactClassLoader parentClassLoader;
  private final Injector containerInjector;

  public MulePluginFactory(final ArtifactClassLoaderFactory<ServerPluginDescriptor> classLoaderFactory,
                            final PluginPropertyDiscovererFactory propertyDiscovererFactory,
                            final PluginConfigurerFactory configurerFactory,
                            final ArtifactClassLoader parentClassLoader, final Injector containerInjector) {
    this.classLoaderFactory = classLoaderFactory;
    this.configurerFactory = configurerFactory;
    this.propertyDiscovererFactory = propertyDiscovererFactory;
    this.parentClassLoader = parentClassLoader;
    this.containerInjector = containerInjector;
  }

  /**
   * Plugin names map to artifact ids by prefix, so a plugin named "audit" gets the id
   * "plugin/audit".
   */
  public static String getServerPluginId(final String pluginName) {
    return "plugin/" + pluginName;
  }

  @Override
  public ManagedMulePlugin create(final ServerPluginDescriptor descriptor) throws PluginInstantiationException {
    final String artifactId = getServerPluginId(descriptor.getName());

    ArtifactClassLoader artifactClassLoader;
    try {
      // Creation failures are rethrown with the artifact id in the message.
      artifactClassLoader = classLoaderFactory.create(artifactId, descriptor, parentClassLoader.getClassLoader(),
                                                      parentClassLoader.getClassLoaderLookupPolicy());
    } catch (ArtifactClassloaderCreationException e) {
      throw new PluginInstantiationException("Error creating classloader for plugin '" + artifactId + "'", e);
    }

    MulePlugin plugin = instantiatePlugin(artifactClassLoader.getClassLoader(), descriptor.getClassName());
    // The interfaces of the concrete class are what the proxy is built to expose.
    Class<?>[] interfaces = ClassUtils.findImplementedInterfaces(plugin.getClass());
    MulePlugin proxyPlugin = (MulePlugin) ClassLoaderInjectorInvocationHandler.createProxy(plugin,
                                                                                             artifactClassLoader.getClassLoader(),
                                                                                             interfaces);
    // The working directory is set through the proxy, whereas the configurer and discoverer below
    // are built on the unwrapped instance.
    proxyPlugin.setWorkingDirectory(descriptor.getRootFolder());

    final PluginConfigurer pluginConfigurer = configurerFactory.create(plugin);
    final PluginPropertyDiscoverer propertyDiscoverer = propertyDiscovererFactory.create(plugin);
    // The configurer and property discoverer are set on the managed plugin after its construction
    final ManagedMulePlugin managedPlugin =
        new ManagedMulePlugin(descriptor, proxyPlugin, artifactClassLoader);
    managedPlugin.setPluginConfigurer(pluginConfigurer);
    managedPlugin.setPropertyDiscoverer(propertyDiscoverer);
    return managedPlugin;
  }

  /**
   * Loads and initializes the class through the plugin's class loader and calls its public
   * no-argument constructor; any reflective failure, including a missing constructor, becomes
   * PluginInstantiationException.
   */
  private MulePlugin instantiatePlugin(ClassLoader classLoader, String className) {
    Object reflectedObject;
    try {
      reflectedObject = Class.forName(className, true, classLoader).getConstructor().newInstance();
    } catch (Exception e) {
      throw new PluginInstantiationException("Unable to create plugin from class: " + className, e);
    }

    // The type check comes before injection, so the container never injects into an object that is
    // not a plugin.
    if (!(reflectedObject instanceof MulePlugin)) {
      throw new InvalidPluginClassException(className);
    }

    try {
      containerInjector.inject(reflectedObject);
    } catch (MuleException e) {
      throw new PluginInstantiationException("Cannot inject plugin instance", e);
    }

    return (MulePlugin) reflectedObject;
  }

}
