/*
 * Contract for serializable value holders: createObject rebuilds a value, and updateObject
 * replaces the stored state.
 */
package com.garletia.mule.debugger.commons;

import java.io.Serializable;

public interface IObjectFactory<T> extends Serializable
{
    Object createObject();

    void updateObject(T content);
}
