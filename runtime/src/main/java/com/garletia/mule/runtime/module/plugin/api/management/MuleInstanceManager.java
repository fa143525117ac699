package com.garletia.mule.runtime.module.plugin.api.management;

/**
 * Manages the running Mule instance on behalf of the plugins it is handed to.
 */
public interface MuleInstanceManager {
}
