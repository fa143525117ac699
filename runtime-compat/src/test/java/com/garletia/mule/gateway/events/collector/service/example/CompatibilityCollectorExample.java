package com.garletia.mule.gateway.events.collector.service.example;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.analytics.PolicyViolationOutcome;

import java.util.ServiceLoader;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;

/**
 * Finds the service providers as the runtime does, takes the events collector the compatibility provider defines,
 * records a violation of the given policy under the events-collector name and takes it back under the name the
 * gateway's analytics inject.
 *
 * <pre>CompatibilityCollectorExample [policy id] [policy name]</pre>
 */
public class CompatibilityCollectorExample {

  public static void main(String[] args) {
    // Defaults apply per argument, e.g. a single argument sets only the policy id.
    String policyId = args.length > 0 ? args[0] : "7";
    String policyName = args.length > 1 ? args[1] : "rate-limiting";
    // ServiceLoader.load(Class) searches the thread context class loader.
    for (ServiceProvider provider : ServiceLoader.load(ServiceProvider.class)) {
      ServiceDefinition definition;
      // A provider whose definition fails is reported and skipped, so the others still run.
      try {
        definition = provider.getServiceDefinition();
      } catch (RuntimeException e) {
        System.out.println(provider.getClass().getName() + " failed: " + e.getMessage());
        continue;
      }
      System.out.println(provider.getClass().getName() + " -> " + definition.getServiceClass().getName() + ": "
          + definition.getService().getClass().getName());
      // Only services that are the events-collector interface are exercised. Such a service must
      // also implement the api.service interface, or the second cast throws ClassCastException.
      if (definition.getService() instanceof com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService) {
        ((com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService) definition.getService())
            .addPolicyViolation("event-1", PolicyViolation.builder().withPolicyId(policyId).withPolicyName(policyName)
                .withOutcome(PolicyViolationOutcome.VIOLATION).build());
        ((com.garletia.mule.runtime.gw.api.service.EventsCollectorService) definition.getService())
            .removePolicyViolation("event-1")
            .ifPresent(violation -> System.out.println("  violation of event-1 taken as api.service.EventsCollectorService: "
                + violation.getPolicyId() + " " + violation.getPolicyName() + " " + violation.getOutcome().getName()));
      }
    }
  }
}
