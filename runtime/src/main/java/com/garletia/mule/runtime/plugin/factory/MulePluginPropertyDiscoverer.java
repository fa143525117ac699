package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.PluginProperty;
import java.lang.reflect.Field;
import java.util.LinkedList;
import java.util.List;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Lists fields marked with PluginProperty, subclass fields first, with their current values read through bean getters.
 */
public class MulePluginPropertyDiscoverer implements PluginPropertyDiscoverer {

  private final MulePlugin plugin;

  public MulePluginPropertyDiscoverer(MulePlugin plugin) {
    this.plugin = plugin;
  }

  @Override
  public List<PluginPropertyDescriptor> discoverProperties() {
    List<PluginPropertyDescriptor> properties = new LinkedList<>();
    // Walks up to but not including Object, so annotated fields of superclasses are listed after
    // those of subclasses. Field order within one class is not guaranteed.
    for (Class<?> aClass = plugin.getClass(); aClass != Object.class; aClass = aClass.getSuperclass()) {
      for (Field field : aClass.getDeclaredFields()) {
        PluginProperty annotation = field.getAnnotation(PluginProperty.class);
        if (annotation != null) {
          PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
          propertyDescriptor.setName(field.getName());
          propertyDescriptor.setDescription(annotation.description());
          propertyDescriptor.setDynamic(annotation.isDynamic());
          propertyDescriptor.setValue(getPropertyValue(field.getName()));
          properties.add(propertyDescriptor);
        }
      }
    }
    return properties;
  }

  private String getPropertyValue(String name) {
    // Reads through the bean getter, not the field. Each annotated field therefore needs a
    // readable property of the same name, or BeanWrapper throws.
    BeanWrapper beanWrapper = new BeanWrapperImpl(plugin);
    Object propertyValue = beanWrapper.getPropertyValue(name);
    // A null value stays null rather than becoming "null".
    return propertyValue == null ? null : propertyValue.toString();
  }
}
