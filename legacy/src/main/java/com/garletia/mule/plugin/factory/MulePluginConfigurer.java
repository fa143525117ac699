/*
 * Applies string values to a plugin's bean properties by name. It uses Spring's BeanWrapper, which
 * converts each string to the setter's type. While it runs, the plugin's own class loader is the
 * thread context loader.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.InvalidPropertyNameException;
import com.garletia.mule.plugin.InvalidPropertyValueException;
import com.garletia.mule.plugin.MulePlugin;

import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotWritablePropertyException;

public class MulePluginConfigurer implements PluginConfigurer {

    private final MulePlugin mulePlugin;

    public MulePluginConfigurer(MulePlugin mulePlugin) {
        this.mulePlugin = mulePlugin;
    }

    @Override
    public void configure(Map<String, String> properties) {
        ClassLoader classLoader = mulePlugin.getClass().getClassLoader();
        ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // The swap covers the whole loop. The finally block restores the caller's loader even
            // when a property fails.
            Thread.currentThread().setContextClassLoader(classLoader);
            BeanWrapper beanWrapper = new BeanWrapperImpl(mulePlugin);
            // Properties are applied in map iteration order. The first failure stops the loop, and
            // properties set before it stay set.
            for (String name : properties.keySet()) {
                try {
                    // If no writable property has this name, it becomes a name error. Any other
                    // failure, such as a value that cannot be converted, becomes a value error.
                    beanWrapper.setPropertyValue(name, properties.get(name));
                } catch (NotWritablePropertyException e) {
                    throw new InvalidPropertyNameException(name, e);
                } catch (Exception e) {
                    throw new InvalidPropertyValueException(name, e);
                }
            }
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }
}
