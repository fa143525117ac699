/*
 * Marker annotation kept at runtime on classes; PolyMuleValidator skips any test class carrying
 * it.
 */
package com.garletia.mule.framework.integration.tests.validation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PolyMuleIgnore {
}
