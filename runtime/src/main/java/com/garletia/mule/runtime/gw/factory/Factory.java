package com.garletia.mule.runtime.gw.factory;

/**
 * A generic interface for object factories.
 *
 */
public interface Factory<ParameterType, ReturnType> {

/**
 * Returns a new object.
 *
 * @param object - The source of the return object.
 *
 * @return The new object
 */
  public ReturnType create(ParameterType object);
}
