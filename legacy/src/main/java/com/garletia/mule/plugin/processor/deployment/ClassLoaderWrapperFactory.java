/*
 * Builds a wrapper of type T around an object for a given class loader.
 */
package com.garletia.mule.plugin.processor.deployment;

public interface ClassLoaderWrapperFactory<T>
{

    T create(T object, ClassLoader classLoader);

}
