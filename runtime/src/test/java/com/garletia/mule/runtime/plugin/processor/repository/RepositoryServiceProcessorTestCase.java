/*
 * Checks that RepositoryServiceAwareProcessor injects a RepositoryService into an aware plugin on
 * initialization and removes it on disposal. The checks reuse the shared container-service
 * scenarios, so only the types and the expected setter calls differ from similar processor tests.
 */
package com.garletia.mule.runtime.plugin.processor.repository;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.processor.ContainerServiceProcessorScenarios;
import com.garletia.mule.runtime.plugin.processor.deployment.RepositoryServiceAwareProcessor;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.module.repository.api.RepositoryService;
import org.mule.runtime.module.repository.api.RepositoryServiceAware;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class RepositoryServiceProcessorTestCase extends AbstractMuleTestCase {

  /**
   * The factory receives the service from the scenarios and builds the processor under test around
   * it.
   */
  private ContainerServiceProcessorScenarios<RepositoryService, RepositoryServiceAwarePlugin> scenarios =
      new ContainerServiceProcessorScenarios<>(RepositoryService.class,
                                               RepositoryServiceAwarePlugin.class,
                                               service -> new RepositoryServiceAwareProcessor(service));

  @Test
  public void initializesDeploymentServicePlugin() throws Exception {
    // Passes only if setRepositoryService was called with the very service the processor holds.
    scenarios.executeInitializesDeploymentServicePlugin((service, plugin) -> Mockito.verify(plugin).setRepositoryService(service));
  }

  @Test
  public void disposesDeploymentServicePlugin() throws Exception {
    // After disposal the plugin must be left holding no repository service, shown by a null set.
    scenarios.executeDisposesDeploymentServicePlugin(plugin -> Mockito.verify(plugin).setRepositoryService(null));
  }

  /**
   * Merges MulePlugin with RepositoryServiceAware so the scenarios can mock one type that is both.
   */
  public interface RepositoryServiceAwarePlugin extends MulePlugin, RepositoryServiceAware {
  }
}
