package com.garletia.mule.framework.builder;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.framework.api.dependency.DependencyResolver;

import java.nio.file.Paths;

import org.junit.Test;
import org.mockito.Mockito;
import org.mule.runtime.api.meta.MuleVersion;

public class DefaultMuleVersionConfigurerTestCase {

  /**
   * A dependency resolver and a distribution are exclusive sources: once either is set, setting
   * the other throws.
   */
  @Test
  public void resolverAndDistributionExcludeEachOther() {
    DefaultMuleVersionConfigurer withResolver = new DefaultMuleVersionConfigurer();
    withResolver.withDependencyResolver(Mockito.mock(DependencyResolver.class));
    DefaultMuleVersionConfigurer withDistribution = new DefaultMuleVersionConfigurer();
    withDistribution.fromMuleDistribution(Paths.get("mule"));

    assertThat(assertThrows(IllegalStateException.class, () -> withResolver.fromMuleDistribution(Paths.get("mule")))
        .getMessage(), containsString("'dependencyResolver' is already set"));
    assertThat(assertThrows(IllegalStateException.class,
                            () -> withDistribution.withDependencyResolver(Mockito.mock(DependencyResolver.class)))
        .getMessage(), containsString("'muleDistribution' is already set"));
  }

  @Test
  public void versionIsRequiredAndSetOnce() {
    DefaultMuleVersionConfigurer configurer = new DefaultMuleVersionConfigurer();
    // validate fails while no version is set, and setting the version a second time throws even
    // with an equal value.
    assertThat(assertThrows(IllegalStateException.class, configurer::validate).getMessage(),
               containsString("'muleVersion' must be set"));

    configurer.withMuleVersion(new MuleVersion("4.9.0"));
    assertThrows(IllegalStateException.class, () -> configurer.withMuleVersion(new MuleVersion("4.9.0")));
  }
}
