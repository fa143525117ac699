/*
 * Applies a map of string properties to an existing plugin instance as JavaBean properties,
 * running inside the plugin's own class loader so classes needed during conversion resolve against
 * it; properties that are not writable are skipped with a warning, while any other failure aborts
 * the call.
 */
package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.InvalidPropertyValueException;

import java.util.Map;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.internal.util.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.NotWritablePropertyException;

public class MulePluginConfigurer implements PluginConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(MulePluginConfigurer.class);
  private final MulePlugin mulePlugin;

  public MulePluginConfigurer(MulePlugin mulePlugin) {
    this.mulePlugin = mulePlugin;
  }

  @Override
  public void configure(Map<String, String> properties) {
    ClassUtils.withContextClassLoader(mulePlugin.getClass().getClassLoader(), () -> {
      BeanWrapper beanWrapper = new BeanWrapperImpl(mulePlugin);
      for (String name : properties.keySet()) {
        try {
          // Spring converts the string to the property's type; a failure stops the loop, leaving
          // properties set earlier in place.
          beanWrapper.setPropertyValue(name, properties.get(name));
        } catch (NotWritablePropertyException e) {
          logger.warn("Ignoring property '{}' for plugin class [{}] due to it is not writable", name,
                      mulePlugin.getClass().getName());
        } catch (Exception e) {
          throw new InvalidPropertyValueException(name, e);
        }
      }
      return null;
    }, InvalidPropertyValueException.class, e -> {
      // Exceptions passed to this handler surface as an unchecked MuleRuntimeException.
      throw new MuleRuntimeException(e);
    });
  }
}
