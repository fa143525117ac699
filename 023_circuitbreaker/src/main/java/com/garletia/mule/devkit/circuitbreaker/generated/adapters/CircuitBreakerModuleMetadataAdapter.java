/*
 * Supplies fixed descriptive metadata for the module: its name, its own version, the DevKit
 * version and build, and the minimum Mule runtime. Each getter returns a compile-time constant, so
 * the results never change at runtime.
 */
package com.garletia.mule.devkit.circuitbreaker.generated.adapters;

import org.mule.api.MetadataAware;

public class CircuitBreakerModuleMetadataAdapter
    extends CircuitBreakerModuleCapabilitiesAdapter
    implements MetadataAware
{

    private final static String MODULE_NAME = "Circuit Breaker";
    private final static String MODULE_VERSION = "0.0.2-SNAPSHOT";
    private final static String DEVKIT_VERSION = "3.9.0";
    private final static String DEVKIT_BUILD = "UNNAMED.2793.f49b6c7";
    private final static String MIN_MULE_VERSION = "3.5.0";

    @Override
    public String getModuleName() {
        return MODULE_NAME;
    }

    @Override
    public String getModuleVersion() {
        return MODULE_VERSION;
    }

    @Override
    public String getDevkitVersion() {
        return DEVKIT_VERSION;
    }

    @Override
    public String getDevkitBuild() {
        return DEVKIT_BUILD;
    }

    public String getMinMuleVersion() {
        return MIN_MULE_VERSION;
    }

}
