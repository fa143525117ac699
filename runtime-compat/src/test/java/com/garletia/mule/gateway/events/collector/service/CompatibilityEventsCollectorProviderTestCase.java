package com.garletia.mule.gateway.events.collector.service;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.runtime.gw.api.analytics.PolicyViolation;
import com.garletia.mule.runtime.gw.api.events.collector.service.CompatibilityEventsCollectorService;
import com.garletia.mule.runtime.gw.api.events.collector.service.EventsCollectorService;

import java.util.Optional;
import java.util.ServiceLoader;

import org.junit.Test;
import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;

/**
 * The compatibility provider, found as the runtime finds service providers, hands on the collector under the
 * events-collector name; what is collected there is taken under the name the gateway's analytics inject.
 */
public class CompatibilityEventsCollectorProviderTestCase {

  @Test
  public void handsOnTheCompatibilityCollectorUnderBothNames() {
    ServiceDefinition definition = null;
    // If several providers match, the last one found wins. If none match, definition stays null
    // and the first assertion throws NullPointerException.
    for (ServiceProvider provider : ServiceLoader.load(ServiceProvider.class)) {
      if (provider instanceof EventsCollectorProvider) {
        definition = provider.getServiceDefinition();
      }
    }

    // Compares class identity exactly, so a subtype registered as the service class fails.
    assertThat(definition.getServiceClass() == EventsCollectorService.class, is(true));
    assertThat(definition.getService(), instanceOf(CompatibilityEventsCollectorService.class));
    PolicyViolation violation = PolicyViolation.builder().withPolicyId("7").withPolicyName("rate-limiting").build();
    ((EventsCollectorService) definition.getService()).addPolicyViolation("event-1", violation);
    // The same instance is cast to the other EventsCollectorService interface. The violation taken
    // back must equal the one added, so both names reach one store.
    assertThat(((com.garletia.mule.runtime.gw.api.service.EventsCollectorService) definition.getService())
        .removePolicyViolation("event-1"), is(Optional.of(violation)));
  }
}
