/*
 * Measures with JMH how long it takes to get a MuleFramework three ways: built from the "apps/big"
 * project folder, built from that application packaged and installed through Maven, and refreshed
 * from an already built base framework. Each benchmark hands its result to a thread-scoped
 * MuleFrameworkState, whose per-invocation teardown closes it after the timed call. The Maven
 * install runs once per trial. The refresh base is built before each invocation and closed after
 * it, so neither cost falls inside the measured call.
 */
package com.garletia.mule.framework.integration;

import com.garletia.mule.framework.api.MuleFramework;
import com.garletia.mule.framework.api.builder.FrameworkDeployableArtifactConfigurer;
import com.garletia.mule.framework.integration.builder.FrameworkBuilderResolver;
import com.garletia.mule.framework.integration.utils.ArtifactUtils;
import com.garletia.mule.framework.test.util.maven.MavenTestUtils;

import java.io.File;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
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
 * Benchmarks for creating and refreshing a {@link MuleFramework}
 */
@OutputTimeUnit(TimeUnit.SECONDS)
@Threads(1)
@State(Scope.Benchmark)
public class RefreshBenchmark {

  /**
   * Shared by every state and benchmark here: the same application is built directly, installed as
   * the packaged artifact and used as the refresh base.
   */
  private static final Path simpleApplicationFolder = ArtifactUtils.getApplicationFolder("apps/big");

  @State(Scope.Thread)
  public static class PackagedApplicationState {

    File artifactFile;

    @Setup(Level.Trial)
    public void installApp() throws Exception {
      final Properties props = new Properties();

      // Properties extends Hashtable, which rejects null values, so an unset
      // mule.maven.plugin.version or frameworkTestBomVersion system property fails trial setup
      // with a NullPointerException.
      props.put("mule.maven.plugin.version", System.getProperty("mule.maven.plugin.version"));
      props.put("frameworkTestBomVersion", System.getProperty("frameworkTestBomVersion"));

      // Trial-level setup keeps the Maven install out of muleFwkCreateWithSerializedAst timings;
      // that benchmark only reads the returned file.
      this.artifactFile = MavenTestUtils.installMavenArtifact(
                                                             simpleApplicationFolder.toString(),
                                                             ArtifactUtils.getApplicationBundleDescriptor("big", Optional.empty()),
                                                             props);
    }
  }

  @State(Scope.Thread)
  public static class MuleFrameworkState {

    MuleFramework fwk;

    @TearDown(Level.Invocation)
    public void closeFwk() throws Exception {
      // Closes the framework that the benchmark method assigned during the same invocation, after
      // the timed part has ended.
      fwk.close();
    }
  }

  @State(Scope.Thread)
  public static class BaseMuleFrameworkState {

    MuleFramework fwk;

    @Setup(Level.Invocation)
    public void createFwk() throws Exception {
      // Rebuilt before every invocation so that each muleFwkRefresh call starts from a fresh base
      // and only the refresh itself is timed.
      this.fwk = FrameworkBuilderResolver.get()
          .fromApplicationProject(simpleApplicationFolder,
                                  FrameworkDeployableArtifactConfigurer::withConfigurations)
          .build();
    }

    @TearDown(Level.Invocation)
    public void closeFwk() throws Exception {
      fwk.close();
    }
  }

  @Benchmark
  public Object muleFwkCreate(final MuleFrameworkState fwkState) {

    MuleFramework fwk = FrameworkBuilderResolver.get()
        .fromApplicationProject(simpleApplicationFolder,
                                FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build();

    // Storing it in the state lets the invocation teardown close it outside the measurement.
    // Returning it lets JMH consume the value so the build is not dropped as dead code.
    fwkState.fwk = fwk;

    return fwk;
  }

  @Benchmark
  public Object muleFwkCreateWithSerializedAst(final MuleFrameworkState fwkState,
                                               final PackagedApplicationState packagedState) {

    MuleFramework fwk = FrameworkBuilderResolver.get()
        .fromPackagedApplication(packagedState.artifactFile.toPath(),
                                 FrameworkDeployableArtifactConfigurer::withConfigurations)
        .build();

    fwkState.fwk = fwk;

    return fwk;
  }

  @Benchmark
  public Object muleFwkRefresh(final BaseMuleFrameworkState baseFwkState,
                               final MuleFrameworkState fwkState) {

    MuleFramework fwk = FrameworkBuilderResolver.get()
        .fromBaseMuleFramework(baseFwkState.fwk, refreshConfigurer -> {
        })
        .build();

    fwkState.fwk = fwk;

    return fwk;
  }

}
