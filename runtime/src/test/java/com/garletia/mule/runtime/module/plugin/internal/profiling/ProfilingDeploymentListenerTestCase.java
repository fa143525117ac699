/*
 * Checks that ProfilingDeploymentListener, when an artifact is created, registers exactly one
 * custom service into that artifact's customization service. That service must be a
 * ProfilingDataConsumerDiscoveryStrategy, and its discovery must return the consumers the listener
 * was built with. Before each test a fresh listener is built around a single mocked consumer. The
 * test then calls onArtifactCreated against a real DefaultCustomizationService and reads back what
 * was registered.
 */
package com.garletia.mule.runtime.module.plugin.internal.profiling;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.Is;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.api.profiling.ProfilingDataConsumer;
import org.mule.runtime.api.profiling.ProfilingDataConsumerDiscoveryStrategy;
import org.mule.runtime.core.internal.config.CustomService;
import org.mule.runtime.core.internal.config.DefaultCustomizationService;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@Feature("Profiling")
@Story("Profiling Server Plugin")
@SmallTest
public class ProfilingDeploymentListenerTestCase extends AbstractMuleTestCase {

  private ProfilingDeploymentListener profilingDeploymentListener;
  /**
   * The mock is only compared by identity in the assertions, so it needs no stubbing.
   */
  private final ProfilingDataConsumer<?> profilingDataConsumer = Mockito.mock(ProfilingDataConsumer.class);
  /**
   * A real service rather than a mock, so registered services can be read back through
   * getCustomServices.
   */
  private final DefaultCustomizationService customizationServiceStub = new DefaultCustomizationService();

  @Before
  public void before() {
    profilingDeploymentListener =
        new ProfilingDeploymentListener(Collections.singleton(profilingDataConsumer), getClass().getSimpleName());
  }

  @Test
  public void dataConsumersMustBeRegistered() {
    profilingDeploymentListener.onArtifactCreated("testArtifact", customizationServiceStub);
    // Copies the registered services into a list so the single entry can be indexed.
    List<CustomService> customServices = new ArrayList<>(customizationServiceStub.getCustomServices().values());
    MatcherAssert.assertThat(customServices, Matchers.hasSize(1));
    MatcherAssert.assertThat(customServices.get(0).getServiceImpl().get(),
                             Is.is(Matchers.instanceOf(ProfilingDataConsumerDiscoveryStrategy.class)));
    final ProfilingDataConsumerDiscoveryStrategy discoveryStrategy =
        (ProfilingDataConsumerDiscoveryStrategy) customServices.get(0).getServiceImpl().get();
    // The contains matcher requires exactly this one mock and nothing else in the discovered
    // consumers.
    MatcherAssert.assertThat(discoveryStrategy.discover(), Matchers.contains(profilingDataConsumer));
  }

}
