package com.garletia.mule.distributions.server;

import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;

import com.garletia.mule.distributions.rules.ClusterDeployment;
import com.garletia.mule.test.infrastructure.process.MuleEeProcessController;
import com.garletia.mule.test.infrastructure.process.MuleEeProcessControllerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Function;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.rules.ExternalResource;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.probe.JUnitLambdaProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.process.rules.MuleDeployment;
import org.mule.test.infrastructure.process.rules.MuleInstallation;

/**
 * Base of the tests that control one EE runtime distribution themselves: the class rule lays the distribution out
 * ({@link #installation}) and stops the runtime after the class; {@link #getMule()} starts, deploys into and stops it.
 * Also the defaults that the tests which deploy through {@link MuleDeployment} or {@link ClusterDeployment} share.
 */
public abstract class AbstractEeAppControl extends AbstractMuleTestCase {

  /** Start arguments taken from system properties named with this prefix, e.g. mule.test.muleParam.-M-Dx=y gives -M-Dx=y. */
  private static final String MULE_PARAM_PREFIX = "mule.test.muleParam.";

  /** URL of the remote Maven repository the runtime may download artifacts from; none when unset. */
  private static final String REMOTE_REPOSITORY_PROPERTY = "mule.test.maven.remoteRepository";
  /**
   * Used as a start argument for getMule() runs and as a deployment property for the builders
   * below.
   */
  private static final String REMOTE_REPOSITORY_ARGUMENT = "-M-DmuleRuntimeConfig.maven.repositories.remote.url";

  /** Milliseconds to wait for the runtime to start or an artifact to deploy. */
  private static final String DEPLOYMENT_TIMEOUT_PROPERTY = "mule.test.deployment.timeout";
  /**
   * 30000 ms, i.e. 30 s. Integer.getInteger also falls back to this when the property does not
   * parse as an integer.
   */
  private static final int DEFAULT_DEPLOYMENT_TIMEOUT = 30000;

  /**
   * The timeout is read each time a controller is created, so a property set before getMule()
   * takes effect.
   */
  private static final Function<String, MuleEeProcessController> DEFAULT_PROCESS_CONTROLLER =
      muleHome -> MuleEeProcessControllerFactory.getMuleProcessControllerFactory().create(muleHome, getDeploymentTimeout());

  protected static final MuleInstallation installation = new MuleInstallation();

  /**
   * Static, so a replacement lasts across the tests of a class until after() resets it.
   */
  private static Function<String, ? extends MuleEeProcessController> processControllerFactory = DEFAULT_PROCESS_CONTROLLER;
  private static MuleEeProcessController mule;

  /**
   * The installation is the outer rule, so the runtime is stopped in after() before the
   * installation is torn down.
   */
  @ClassRule
  public static TestRule chain = RuleChain.outerRule(installation).around(new ExternalResource() {

    @Override
    protected void after() {
      if (mule != null) {
        mule.stop();
      }
      mule = null;
      // Restores the default so a factory replaced in one class does not carry into the next class
      // in the same JVM.
      processControllerFactory = DEFAULT_PROCESS_CONTROLLER;
    }
  });

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  /** The controller of the installed runtime, made on first use. */
  public static MuleEeProcessController getMule() {
    // One controller serves every test of the class, so a runtime left running by one test is
    // still running in the next.
    if (mule == null) {
      mule = processControllerFactory.apply(installation.getMuleHome());
    }
    return mule;
  }

  /** Controls the runtime with controllers from the given factory from now on, until the end of the test class. */
  protected static void replaceProcessController(Function<String, ? extends MuleEeProcessController> factory) {
    // The old runtime is stopped first so its process is not left running once the new factory
    // takes over.
    if (mule != null) {
      mule.stop();
      mule = null;
    }
    processControllerFactory = factory;
  }

  public static int getDeploymentTimeout() {
    return Integer.getInteger(DEPLOYMENT_TIMEOUT_PROPERTY, DEFAULT_DEPLOYMENT_TIMEOUT);
  }

  /** The default start arguments (those of the system properties, the remote repository) followed by the given ones. */
  public static String[] getArgumentsIncludingDefaults(String... arguments) {
    return getArgumentsIncludingDefaults(false, arguments);
  }

  /**
   * @param withoutRemoteRepository true to leave the remote repository out, so the runtime resolves artifacts from the
   *        local repository only.
   */
  public static String[] getArgumentsIncludingDefaults(boolean withoutRemoteRepository, String... arguments) {
    List<String> all = new ArrayList<>();
    // Sorted by name so the argument order does not change between runs. These defaults come
    // before the caller's arguments.
    System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith(MULE_PARAM_PREFIX)).sorted()
        .forEach(name -> all.add(name.substring(MULE_PARAM_PREFIX.length()) + "=" + System.getProperty(name)));
    String remoteRepository = System.getProperty(REMOTE_REPOSITORY_PROPERTY);
    if (!withoutRemoteRepository && remoteRepository != null) {
      all.add(REMOTE_REPOSITORY_ARGUMENT + "=" + remoteRepository);
    }
    all.addAll(Arrays.asList(arguments));
    return all.toArray(new String[0]);
  }

  /** A deployment of the EE runtime, controlled in the mode the system properties choose, with the default settings. */
  public static MuleDeployment.Builder builderWithDefaultConfig() {
    // Unlike getArgumentsIncludingDefaults, mule.test.muleParam. properties are not added here;
    // only the remote repository is.
    MuleDeployment.Builder builder = MuleDeployment.builder()
        .withMuleProcessControllerFactory(MuleEeProcessControllerFactory.getMuleProcessControllerFactory());
    String remoteRepository = System.getProperty(REMOTE_REPOSITORY_PROPERTY);
    if (remoteRepository != null) {
      builder.withProperty(REMOTE_REPOSITORY_ARGUMENT, remoteRepository);
    }
    return builder;
  }

  /** A cluster of the given number of EE runtimes with the default settings. */
  public static ClusterDeployment clusterDeploymentWithDefaultConfig(int nodes) {
    // As with the single deployment, only the remote repository is added here.
    ClusterDeployment cluster = ClusterDeployment.builder(nodes);
    String remoteRepository = System.getProperty(REMOTE_REPOSITORY_PROPERTY);
    if (remoteRepository != null) {
      cluster.withProperty(REMOTE_REPOSITORY_ARGUMENT, remoteRepository);
    }
    return cluster;
  }

  protected static void assertMuleStarts() {
    check(() -> getMule().isRunning(), "The runtime did not start");
  }

  protected static void assertAppIsDeployed(String appName) {
    check(() -> getMule().isDeployed(appName), "Application [" + appName + "] is not deployed");
  }

  protected static void assertAppNotDeployed(String appName) {
    check(() -> !getMule().isDeployed(appName), "Application [" + appName + "] is deployed");
  }

  private static void check(Callable<Boolean> condition, String failure) {
    // Polls once a second up to the deployment timeout; the default of 30000 ms gives about 30
    // attempts.
    new PollingProber(getDeploymentTimeout(), 1000).check(new JUnitLambdaProbe(condition, failure));
  }

  @Override
  public int getTestTimeoutSecs() {
    return DEFAULT_TIMEOUT_TEST_SECS;
  }
}
