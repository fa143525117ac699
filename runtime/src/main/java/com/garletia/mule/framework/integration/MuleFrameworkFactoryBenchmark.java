/*
 * Times FrameworkBuilderResolver.get() while the system property
 * mule.embedded.framework.disable.factories.cache is set to "true". Trial-level setup and teardown
 * set and clear it once around all measured calls.
 */
package com.garletia.mule.framework.integration;

import com.garletia.mule.framework.integration.builder.FrameworkBuilderResolver;

import java.util.concurrent.TimeUnit;

import org.openjdk.jmh.annotations.Benchmark;
import org.openjdk.jmh.annotations.Level;
import org.openjdk.jmh.annotations.OutputTimeUnit;
import org.openjdk.jmh.annotations.Scope;
import org.openjdk.jmh.annotations.Setup;
import org.openjdk.jmh.annotations.State;
import org.openjdk.jmh.annotations.TearDown;
import org.openjdk.jmh.annotations.Threads;

/**
 * Benchmark for the {@link FrameworkBuilderResolver}
 */
@OutputTimeUnit(TimeUnit.SECONDS)
@Threads(1)
@State(Scope.Benchmark)
public class MuleFrameworkFactoryBenchmark {

  @Setup(Level.Trial)
  public void setUp() {
    System.setProperty("mule.embedded.framework.disable.factories.cache", "true");
  }

  @TearDown(Level.Trial)
  public void tearDown() {
    // Removing the property rather than setting it to "false" returns the JVM to its prior unset
    // state for whatever runs next.
    System.clearProperty("mule.embedded.framework.disable.factories.cache");
  }

  @Benchmark
  public Object createFactory() {
    return FrameworkBuilderResolver.get();
  }

}
