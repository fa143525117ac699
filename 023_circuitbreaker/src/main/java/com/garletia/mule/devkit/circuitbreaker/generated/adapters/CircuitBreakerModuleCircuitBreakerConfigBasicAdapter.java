/*
 * Adds nothing and inherits all behaviour from the process adapter.
 */
package com.garletia.mule.devkit.circuitbreaker.generated.adapters;

public class CircuitBreakerModuleCircuitBreakerConfigBasicAdapter
    extends CircuitBreakerModuleProcessAdapter
{

}
