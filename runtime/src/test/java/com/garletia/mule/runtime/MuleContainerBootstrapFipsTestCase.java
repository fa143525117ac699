package com.garletia.mule.runtime;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.mock;

import com.garletia.mule.runtime.module.reboot.FipsBootstrapConfigurer;

import java.security.Security;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.junit.jupiter.api.Test;
import org.junitpioneer.jupiter.SetSystemProperty;
import org.mule.runtime.module.boot.internal.BootstrapConfigurer;
import org.mule.runtime.module.boot.internal.MuleContainerFactory;
import org.mule.runtime.module.boot.internal.MuleContainerWrapper;

/**
 * FIPS from just behind the license check: the last configurer the start adds, run as the container wrapper runs
 * it, installs the Bouncy Castle FIPS providers first and drops SunJSSE.
 */
class MuleContainerBootstrapFipsTestCase {

  @Test
  @SetSystemProperty(key = "mule.security.model", value = "fips140-2")
  void fipsConfigurerInstallsTheProviders() throws Exception {
    List<BootstrapConfigurer> configurers = new ArrayList<>();
    MuleContainerWrapper wrapper = new MuleContainerWrapper() {

      @Override
      public void addBootstrapConfigurer(BootstrapConfigurer bootstrapConfigurer) {
        configurers.add(bootstrapConfigurer);
      }

      @Override
      public void configureAndStart(MuleContainerFactory muleContainerFactory, CommandLine commandLine) {}

      // A halt becomes a test failure carrying its message instead of ending the JVM.
      @Override
      public void haltAndCatchFire(int exitCode, String message) {
        throw new AssertionError(message);
      }
    };

    MuleContainerBootstrap.bootstrap(mock(MuleContainerFactory.class), wrapper);
    // Relies on the FIPS configurer being the last one bootstrap adds.
    BootstrapConfigurer fipsConfigurer = configurers.get(configurers.size() - 1);
    assertThat(fipsConfigurer, instanceOf(FipsBootstrapConfigurer.class));

    // configure changes the JVM-wide provider list and nothing here undoes it, so later tests in
    // this JVM see BCFIPS first and no SunJSSE.
    assertThat(fipsConfigurer.configure(), is(true));
    assertThat(Security.getProviders()[0].getName(), is("BCFIPS"));
    assertThat(Security.getProviders()[1].getName(), is("BCJSSE"));
    assertThat(Security.getProvider("SunJSSE"), nullValue());
  }
}
