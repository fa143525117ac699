package com.garletia.mule.runtime.module.serialization.kryo.internal;

/**
 * Kryo instances for what the runtime serializes on behalf of applications; they know the same types as the internal ones.
 */
public class ExternalKryoInstanceFactory extends InternalKryoInstanceFactory {
}
