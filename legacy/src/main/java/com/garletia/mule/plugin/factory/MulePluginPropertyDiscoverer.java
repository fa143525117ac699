/*
 * Lists the fields of a plugin that carry @PluginProperty. It walks from the concrete class up to,
 * but not including, Object. Each field is described by its name, the annotation's description and
 * dynamic flag, and its current value read as a bean property through BeanWrapper.
 */
package com.garletia.mule.plugin.factory;

import com.garletia.mule.plugin.MulePlugin;
import com.garletia.mule.plugin.PluginProperty;

import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

public class MulePluginPropertyDiscoverer implements PluginPropertyDiscoverer {

    private final MulePlugin plugin;

    public MulePluginPropertyDiscoverer(MulePlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public List<PluginPropertyDescriptor> discoverProperties() {
        List<PluginPropertyDescriptor> properties = new LinkedList<>();
        Class<?> aClass = plugin.getClass();

        // Subclass fields come before superclass fields. An annotated field with the same name in
        // both classes yields two entries.
        while (aClass != Object.class) {
            for (Field field : aClass.getDeclaredFields()) {
                PluginProperty annotation = field.getAnnotation(PluginProperty.class);
                if (annotation != null) {
                    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
                    propertyDescriptor.setName(field.getName());

                    propertyDescriptor.setDescription(annotation.description());
                    propertyDescriptor.setDynamic(annotation.isDynamic());
                    // The value is read through the bean getter named after the field. An
                    // annotated field without a readable property of that name makes BeanWrapper
                    // throw.
                    propertyDescriptor.setValue(getPropertyValue(plugin, propertyDescriptor.getName()));

                    properties.add(propertyDescriptor);
                }
            }
            aClass = aClass.getSuperclass();
        }

        return properties;
    }

    private String getPropertyValue(MulePlugin plugin, String name) {
        BeanWrapper beanWrapper = new BeanWrapperImpl(plugin);
        Object propertyValue = beanWrapper.getPropertyValue(name);
        // A null value stays null instead of becoming the string "null"; other values use
        // toString.
        if (propertyValue == null) {
            return null;
        }

        return propertyValue.toString();
    }
}
