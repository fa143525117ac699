/*
 * Reports which capabilities the module supports. Only the lifecycle capability is admitted, and
 * every other capability is refused.
 */
package com.garletia.mule.devkit.circuitbreaker.generated.adapters;

import com.garletia.mule.devkit.circuitbreaker.CircuitBreakerModule;

import org.mule.api.devkit.capability.Capabilities;
import org.mule.api.devkit.capability.ModuleCapability;

public class CircuitBreakerModuleCapabilitiesAdapter
    extends CircuitBreakerModule
    implements Capabilities
{


    public boolean isCapableOf(ModuleCapability capability) {
        // Identity comparison works for enum constants, so a null argument falls through to false.
        if (capability == ModuleCapability.LIFECYCLE_CAPABLE) {
            return true;
        }
        return false;
    }

}
