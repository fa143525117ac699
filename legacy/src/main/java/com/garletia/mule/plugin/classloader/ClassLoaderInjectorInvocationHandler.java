package com.garletia.mule.plugin.classloader;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Runs every call on the wrapped object with the given class loader as the thread's context class
 * loader, restoring the previous one afterwards.
 */
public class ClassLoaderInjectorInvocationHandler implements InvocationHandler
{
    private final Object delegate;
    private final ClassLoader classLoader;

    public ClassLoaderInjectorInvocationHandler(Object delegate, ClassLoader classLoader)
    {
        this.delegate = delegate;
        this.classLoader = classLoader;
    }

    public static Object createProxy(Object delegate, ClassLoader classLoader, Class<?>[] interfaces)
    {
        // The same loader defines the proxy class, so every interface must be visible from it.
        return Proxy.newProxyInstance(classLoader, interfaces, new ClassLoaderInjectorInvocationHandler(delegate, classLoader));
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(classLoader);
        try
        {
            // Calls to equals, hashCode and toString on the proxy also reach the delegate here.
            return method.invoke(delegate, args);
        }
        catch (InvocationTargetException e)
        {
            // Callers see the delegate's own exception instead of the reflection wrapper.
            throw e.getCause();
        }
        finally
        {
            // Restored in finally, so the previous loader comes back on both the normal and the
            // exception path.
            thread.setContextClassLoader(previous);
        }
    }
}
