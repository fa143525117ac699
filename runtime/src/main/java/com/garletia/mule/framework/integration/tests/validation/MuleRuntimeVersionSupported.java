package com.garletia.mule.framework.integration.tests.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation to specify the support of the current project with different versions of Mule 4.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MuleRuntimeVersionSupported {

  /**
   * Mule version to validate.
   *
   * @return (Required) Mule Runtime version (e.g. 4.1.3)
   */
  String version();

  /**
   * Operator to compare the current Mule Runtime version with [version()].
   *
   * @return (Optional = EQUALS) Comparison operator.
   */
  Operator operator() default Operator.EQUALS;

  /**
   * Comparison operators for Mule versions.
   */
  enum Operator {
    /**
     * Each constant compares the running Mule Runtime version against version(), which sits on the
     * right-hand side of the comparison.
     */
    GREATER_THAN,
    GREATER_THAN_OR_EQUAL,
    LESS_THAN,
    LESS_THAN_OR_EQUAL,
    /**
     * This is the default when operator() is not given, so a bare version() means an exact match.
     */
    EQUALS
  }
}
