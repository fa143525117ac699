package com.garletia.mule.plugin.processor.deployment;

import com.garletia.mule.plugin.classloader.ClassLoaderInjectorInvocationHandler;

/**
 * Wraps an object in a proxy of the given interface whose calls run with the object's class loader.
 */
public class DefaultClassLoaderWrapperFactory<T> implements ClassLoaderWrapperFactory<T>
{
    private final Class<T> type;

    public DefaultClassLoaderWrapperFactory(Class<T> type)
    {
        this.type = type;
    }

    /**
     * The proxy implements only type, so callers reach only that interface's methods. The cast
     * checks the proxy against type.
     */
    @Override
    public T create(T object, ClassLoader classLoader)
    {
        return type.cast(ClassLoaderInjectorInvocationHandler.createProxy(object, classLoader, new Class<?>[] {type}));
    }
}
