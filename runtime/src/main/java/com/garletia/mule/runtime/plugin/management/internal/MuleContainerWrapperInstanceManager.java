package com.garletia.mule.runtime.plugin.management.internal;

import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;

/**
 * {@link MuleInstanceManager} of a Mule instance run by the container wrapper.
 */
public class MuleContainerWrapperInstanceManager implements MuleInstanceManager {
}
