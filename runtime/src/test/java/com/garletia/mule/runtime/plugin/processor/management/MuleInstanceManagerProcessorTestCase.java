/*
 * Checks that MuleInstanceManagerAwareProcessor hands a MuleInstanceManager to an aware plugin and
 * later clears it. The checks reuse the generic scenarios shared by container service processors,
 * supplying only the types and the expected setter calls.
 */
package com.garletia.mule.runtime.plugin.processor.management;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;
import com.garletia.mule.runtime.plugin.management.internal.MuleInstanceManagerAwareProcessor;
import com.garletia.mule.runtime.plugin.processor.ContainerServiceProcessorScenarios;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class MuleInstanceManagerProcessorTestCase extends AbstractMuleTestCase {

  /**
   * The factory lambda takes the service supplied by the scenarios and wraps it in the processor
   * under test.
   */
  private ContainerServiceProcessorScenarios<MuleInstanceManager, MuleInstanceManagerAwarePlugin> scenarios =
      new ContainerServiceProcessorScenarios<>(MuleInstanceManager.class,
                                               MuleInstanceManagerAwarePlugin.class,
                                               service -> new MuleInstanceManagerAwareProcessor(service));

  @Test
  public void initializesDeploymentServicePlugin() throws Exception {
    // Passes only if the plugin's setter received exactly the service given to the processor.
    scenarios.executeInitializesDeploymentServicePlugin((service, plugin) -> Mockito.verify(plugin).setMuleInstanceManager(service));
  }

  @Test
  public void disposesDeploymentServicePlugin() throws Exception {
    // Disposal must unset the manager by passing null to the same setter.
    scenarios.executeDisposesDeploymentServicePlugin(plugin -> Mockito.verify(plugin).setMuleInstanceManager(null));
  }

  /**
   * Joins MulePlugin and MuleInstanceManagerAware into one type, so a single mock can act as a
   * plugin that also accepts the manager.
   */
  public interface MuleInstanceManagerAwarePlugin extends MulePlugin, MuleInstanceManagerAware {
  }
}
