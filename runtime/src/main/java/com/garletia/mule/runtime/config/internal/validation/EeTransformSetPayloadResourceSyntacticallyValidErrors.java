package com.garletia.mule.runtime.config.internal.validation;

import java.util.function.Supplier;

import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.validation.Severity;

/**
 * The script in the resource of an {@code ee:set-payload} has no problem of the given severity.
 */
public class EeTransformSetPayloadResourceSyntacticallyValidErrors extends AbstractEeTransformResourceSyntacticallyValid {

  public EeTransformSetPayloadResourceSyntacticallyValidErrors(ClassLoader artifactRegionClassLoader,
                                                               ExpressionLanguage expressionLanguage, Supplier<Level> level,
                                                               Severity severity) {
    // Checks only the set-payload target. The level supplier and the severity come from the
    // caller, as for the other targets.
    super(artifactRegionClassLoader, expressionLanguage, level, severity, Target.SET_PAYLOAD);
  }
}
