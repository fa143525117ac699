package com.garletia.mule.runtime.config.internal.validation;

/**
 * The resource of an {@code ee:set-payload} exists.
 */
public class EeTransformSetPayloadResourceExist extends AbstractEeTransformResourceExist {

  public EeTransformSetPayloadResourceExist(ClassLoader artifactRegionClassLoader) {
    // Checks only the set-payload target of each transform.
    super(artifactRegionClassLoader, Target.SET_PAYLOAD);
  }
}
