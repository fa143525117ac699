package com.garletia.mule.runtime.config.internal.validation;

/**
 * The resources of the {@code ee:set-variable}s of a transform exist.
 */
public class EeTransformSetVariablesResourceExist extends AbstractEeTransformResourceExist {

  public EeTransformSetVariablesResourceExist(ClassLoader artifactRegionClassLoader) {
    // Checks every set-variable of the transform, and each may name its own resource.
    super(artifactRegionClassLoader, Target.SET_VARIABLES);
  }
}
