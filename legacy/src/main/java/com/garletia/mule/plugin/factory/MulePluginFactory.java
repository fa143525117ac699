/*
 * Turns a PluginDescriptor into a ManagedMulePlugin. It gets a class loader for the descriptor and
 * instantiates the named class with that loader as the thread context loader. It then wraps the
 * instance in a proxy, built by ClassLoaderInjectorInvocationHandler with the same loader, over
 * the interfaces collected from its class chain. The proxy receives the working directory and is
 * what ManagedMulePlugin holds. The configurer and the property discoverer work on the raw
 * instance. Custom descriptor properties are applied last, after the managed wrapper is built.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.ManagedMulePlugin;
import com.garletia.mule.plugin.MulePlugin;
import com.garletia.mule.plugin.classloader.ClassLoaderInjectorInvocationHandler;
import com.garletia.mule.plugin.classloader.PluginClassLoaderFactory;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.mule.util.ClassUtils;

public class MulePluginFactory implements PluginFactory {

    private final PluginClassLoaderFactory classLoaderFactory;
    private final PluginConfigurerFactory configurerFactory;
    private final PluginPropertyDiscovererFactory propertyDiscovererFactory;

    public MulePluginFactory(PluginClassLoaderFactory classLoaderFactory,
                             PluginPropertyDiscovererFactory propertyDiscovererFactory,
                             PluginConfigurerFactory configurerFactory) {
        this.classLoaderFactory = classLoaderFactory;
        this.configurerFactory = configurerFactory;
        this.propertyDiscovererFactory = propertyDiscovererFactory;
    }

    @Override
    public ManagedMulePlugin create(PluginDescriptor descriptor){
        ClassLoader classLoader = classLoaderFactory.create(descriptor);
        MulePlugin plugin = instantiatePlugin(classLoader, descriptor.getClassName());
        Class<?>[] interfaces = findImplementedInterfaces(plugin);
        MulePlugin proxyPlugin = (MulePlugin)ClassLoaderInjectorInvocationHandler.createProxy(plugin, classLoader, interfaces);
        proxyPlugin.setWorkingDirectory(descriptor.getRootFolder());
        // These get the raw plugin rather than the proxy, so BeanWrapper and the field scan see
        // the concrete class.
        PluginConfigurer pluginConfigurer = configurerFactory.create(plugin);
        PluginPropertyDiscoverer propertyDiscoverer = propertyDiscovererFactory.create(plugin);
        ManagedMulePlugin managedPlugin = new ManagedMulePlugin(descriptor, proxyPlugin, pluginConfigurer, propertyDiscoverer);
        // Any exception from configure propagates out of create, and the managed plugin is not
        // returned.
        pluginConfigurer.configure(descriptor.getCustomProperties());
        return managedPlugin;
    }

    /**
     * Walks the class and its superclasses, collecting only the interfaces each class declares
     * directly. Interfaces that extend other interfaces are not expanded.
     */
    private Class<?>[] findImplementedInterfaces(Object reflectedObject) {
        Class<?> currentClass = reflectedObject.getClass();
        List<Class<?>> foundInterfaces = new LinkedList<>();
        while (currentClass != null) {
            Class<?>[] interfaces = currentClass.getInterfaces();
            Collections.addAll(foundInterfaces, interfaces);
            currentClass = currentClass.getSuperclass();
        }
        return foundInterfaces.toArray(new Class<?>[0]);
    }

    private MulePlugin instantiatePlugin(ClassLoader classLoader, String className) {
        Object reflectedObject;
        try {
            ClassLoader originalCl = Thread.currentThread().getContextClassLoader();
            try {
                // The plugin loader is the context loader only during instantiation; the finally
                // block restores the caller's loader even on failure.
                Thread.currentThread().setContextClassLoader(classLoader);
                reflectedObject = ClassUtils.instanciateClass(className);
            } finally {
                Thread.currentThread().setContextClassLoader(originalCl);
            }
        } catch (Exception e) {
            throw new PluginInstantiationException("Unable to create plugin from class: " + className, e);
        }
        if (!(reflectedObject instanceof MulePlugin)) {
            throw new InvalidPluginClassException(className);
        }
        return (MulePlugin)reflectedObject;
    }
}
