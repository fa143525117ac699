package com.garletia.mule.runtime.config.internal.validation;

import java.util.function.Supplier;

import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.validation.Severity;

/**
 * The scripts in the resources of the {@code ee:set-variable}s of a transform have no problem of the given severity.
 */
public class EeTransformSetVariablesResourceSyntacticallyValidErrors extends AbstractEeTransformResourceSyntacticallyValid {

  public EeTransformSetVariablesResourceSyntacticallyValidErrors(ClassLoader artifactRegionClassLoader,
                                                                 ExpressionLanguage expressionLanguage, Supplier<Level> level,
                                                                 Severity severity) {
    // Checks every set-variable of the transform. Messages from several variables are collected
    // into a single result.
    super(artifactRegionClassLoader, expressionLanguage, level, severity, Target.SET_VARIABLES);
  }
}
