package com.garletia.mule.runtime.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a plugin field as a configurable plugin property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface PluginProperty {

  /**
   * @return the description of this plugin property.
   */
  String description() default "";

  /**
   * @return true if this property is dynamic. If it is not dynamic, the plugin must be restarted to make property changes
   *         take effect.
   */
  boolean isDynamic() default true;
}
