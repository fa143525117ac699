package com.garletia.mule.runtime.config.internal.validation;

/**
 * The resource of an {@code ee:set-attributes} exists.
 */
public class EeTransformSetAttributesResourceExist extends AbstractEeTransformResourceExist {

  public EeTransformSetAttributesResourceExist(ClassLoader artifactRegionClassLoader) {
    // Checks only the set-attributes target of each transform.
    super(artifactRegionClassLoader, Target.SET_ATTRIBUTES);
  }
}
