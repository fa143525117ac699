/*
 * Runs a Mule application inside the embedded runtime in a separate JVM launched on the module
 * path, then checks that the application answers over HTTP. setUp installs three Maven artifacts
 * once per class into static fields, and every test run builds a command line from them plus a
 * fresh container folder and a free port. The child JVM is polled over HTTP until the expected
 * body comes back, then killed, and its exit code is checked. Both test methods run once per
 * parameter row, and the whole class is skipped below Java 11.
 */
package com.garletia.mule.distributions.embedded.jpms.test;

import static java.lang.String.format;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonList;
import static org.apache.commons.lang3.JavaVersion.JAVA_11;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThat;
import static org.junit.Assume.assumeThat;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.SystemUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Request;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.FreePortFinder;
import org.mule.tck.probe.JUnitProbe;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.maven.MavenTestUtils;

@Features({
    @Feature("Deployment type"),
    @Feature("Java Platform Module System")
})
@Story("Embedded")
@RunWith(Parameterized.class)
public class EmbeddedJpmsTestCase extends AbstractMuleTestCase {

  // Handed to the base class through getTimeoutSystemProperty as the per-test timeout.
  private static final int TEST_TIMEOUT = 200;
  // Applied as both the connect and socket timeout of each probe request, in milliseconds.
  private static final int REQUEST_TIMEOUT = 5000;
  // Together with the poll delay below, this allows about 150000 / 100 = 1500 probe attempts
  // before the check gives up.
  private static final int PROBE_TIMEOUT_MILLIS = 150000;
  private static final int PROBE_POLL_DELAY_MILLIS = 100;
  // Range for random port generation for running test applications
  private static final int MIN_PORT_NUMBER = 6000;
  // Bounds handed to FreePortFinder, so the listener port lands between 6000 and 9000.
  private static final int MAX_PORT_NUMBER = 9000;
  // 128 plus signal 15: the exit code a JVM reports when SIGTERM from process.destroy ends it.
  private static final int SIGTERM_EXIT_VALUE = 143;
  private static final String MULE_SKIP_MODULE_TWEAKING_VALIDATION = "mule.module.tweaking.validation.skip";

  // Properties name
  private static final String MULE_VERSION_PROPERTY_NAME = "mule.version";
  // Each name in this group becomes a -D option on the child JVM command line built in
  // testAppInEmbedded.
  private static final String APP_LOCATION_PROPERTY_NAME = "app.location";
  private static final String CONTAINER_FOLDER_PROPERTY_NAME = "container.folder";
  private static final String RUNTIME_PRODUCT_PROPERTY_NAME = "runtimeProduct";
  private static final String EMBEDDED_ISOLATION_PROPERTY_NAME = "embedded.run.isolated";
  private static final String LOCAL_REPO_URL_PROPERTY_NAME = "maven.repo.local";
  private static final String PORT_NUMBER_PROPERTY_NAME = "port.number";
  private static final String LISTENER_PATH_PROPERTY_NAME = "listener.path";
  // Sent to the application as its listener path and reused to build the probe URL, so both sides
  // must agree.
  private static final String LISTENER_PATH_PROPERTY_VALUE = "test";
  private static final String RESPONSE_MESSAGE_PROPERTY_NAME = "response.message";
  // Sent to the application as the reply text and compared verbatim against the HTTP response
  // body.
  private static final String RESPONSE_MESSAGE_PROPERTY_VALUE = "Application correctly deployed!";
  private static final String MULE_CE = "MULE_CE";
  private static final String MULE_EE = "MULE_EE";

  // Set once in setUp and shared by every parameterized run and both test methods.
  private static File embeddedBootstrapper;
  private static File embeddedClient;
  private static File muleApp;

  // One temporary root for the class; each run creates its own subfolder under it.
  @ClassRule
  public static TemporaryFolder containersTemporaryFolder = new TemporaryFolder();

  // {0} is the runtime product and {1} the testing mode, so each run name shows both.
  @Parameters(name = "Runtime product: {0} - Testing mode: {1}")
  public static Collection<Object[]> data() {
    // Two rows: the CE product with testing mode off and the EE product with it on.
    return asList(new Object[][] {
      {MULE_CE, false},
      {MULE_EE, true}
    });
  }

  // Index 0 by default, the first column of each row.
  @Parameter
  public String runtimeProduct;

  @Parameter(1)
  public boolean testingMode;

  // Supplies TEST_TIMEOUT as the timeout the base class applies.
  @Override
  protected int getTimeoutSystemProperty() {
    return TEST_TIMEOUT;
  }

  @BeforeClass
  public static void setUp() {
    // A failed assumption in a BeforeClass method marks every test of the class as skipped rather
    // than failed.
    assumeThat(SystemUtils.isJavaVersionAtLeast(JAVA_11), is(true));

    // Installing artifacts needed for deploying the Mule application.
    embeddedBootstrapper = MavenTestUtils.installMavenArtifact("embedded-bootstrapper",
                                                               new BundleDescriptor.Builder()
                                                                   .setGroupId("org.example.embedded")
                                                                   .setArtifactId("embedded-bootstrapper")
                                                                   .setVersion("1.0.0")
                                                                   .build());
    // Its parent directory also holds the dependencies zip that the isolated test points to.
    embeddedClient = MavenTestUtils.installMavenArtifact("embedded-client",
                                                    new BundleDescriptor.Builder()
                                                        .setGroupId("org.example.embedded")
                                                        .setArtifactId("embedded-client")
                                                        .setVersion("1.0.0")
                                                        .build());
    // The mule-application classifier selects the packaged application artifact, whose path is
    // passed as app.location.
    muleApp = MavenTestUtils.installMavenArtifact("embedded-client-mule-app",
                                             new BundleDescriptor.Builder()
                                                 .setGroupId("org.example.embedded")
                                                 .setArtifactId("embedded-client-mule-app")
                                                 .setClassifier("mule-application")
                                                 .setVersion("1.0.0")
                                                 .build());
  }

  @Test
  @Description("Tests deploying and running a Mule application in the Embedded Runtime while running it in the module-path with a bootstrapper that guarantees an empty boot layer")
  public void runEmbeddedInTheModulePathIsolated() throws IOException, InterruptedException {

    // Keys are module/package and values the module granted reflective access, matching the
    // --add-opens syntax built later.
    Map<String, String> openDirectives = new HashMap<>();
    openDirectives.put("java.base/java.lang", "org.example.embedded.bootstrapper");
    openDirectives.put("java.base/java.lang.reflect", "org.example.embedded.bootstrapper");
    Map<String, String> systemProperties = new HashMap<>();
    systemProperties.put("mule.module.tweaking.validation.skip", "true");
    // The zip is resolved as a sibling of the installed client jar, in the same directory.
    systemProperties.put("embedded.client.dependencies.location",
                         (Paths.get(embeddedClient.toURI()).getParent().resolve("embedded-client-1.0.0-dependencies.zip"))
                             .toString());
    // Isolation is true here, so the bootstrapper module is the entry point instead of the client.
    testAppInEmbedded(embeddedBootstrapper.toPath(),
                      Paths.get("./bootstrapper-dependencies"),
                      "org.example.embedded.bootstrapper/org.example.embedded.bootstrapper.Main",
                      openDirectives, emptyList(), systemProperties, true);
  }

  @Test
  @Description("Tests deploying and running a Mule application in the Embedded Runtime while running it in the module-path")
  public void runEmbeddedInTheModulePath() throws IOException, InterruptedException {

    // Here the opens target the Mule JPMS utilities module rather than a bootstrapper.
    Map<String, String> openPackages = new HashMap<>();
    openPackages.put("java.base/java.lang", "org.mule.runtime.jpms.utils");
    openPackages.put("java.base/java.lang.reflect", "org.mule.runtime.jpms.utils");
    // Commons codec is added explicitly as a root module, no extra properties are set, and
    // isolation is false.
    testAppInEmbedded(embeddedClient.toPath(),
                      Paths.get("./client-dependencies"),
                      "org.example.embedded.client/org.example.embedded.Main",
                      openPackages,
                      singletonList("org.apache.commons.codec"), emptyMap(), false);
  }

  private void testAppInEmbedded(Path embeddedRunner, Path embeddedRunnerDependencies, String mainClass,
                                 Map<String, String> openPackages, List<String> addModules, Map<String, String> systemProperties,
                                 boolean isolation)
      throws InterruptedException, IOException {

    // A fresh folder per run keeps container state from one parameter row out of the next.
    File containerFolder = containersTemporaryFolder.newFolder();
    // The same port goes to the application as port.number and into the probe URL.
    Integer httpListenerPort = new FreePortFinder(MIN_PORT_NUMBER, MAX_PORT_NUMBER).find();

    // Mule application execution
    String javaLocation = System.getProperty("jvm") != null ? System.getProperty("jvm") : "java";
    List<String> commandLine = new ArrayList<>(asList(javaLocation,
                                                      "--module-path",
                                                      format("%s:%s", embeddedRunner, embeddedRunnerDependencies)));
    // E.g. java.base/java.lang mapped to X yields --add-opens=java.base/java.lang=X; HashMap order
    // does not matter since each option stands alone.
    openPackages.forEach((package_, module) -> commandLine.add(format("--add-opens=%s=%s", package_, module)));
    // Omitted entirely when the list is empty, since an empty --add-modules value would be
    // malformed.
    if (!addModules.isEmpty()) {
      commandLine.add(format("--add-modules=%s", String.join(",", addModules)));
    }
    systemProperties.forEach((key, value) -> commandLine.add(format("-D%s=%s", key, value)));
    // The local repository location is forwarded only when the test JVM has it set.
    if (System.getProperty(LOCAL_REPO_URL_PROPERTY_NAME) != null) {
      commandLine.add(systemProperty(LOCAL_REPO_URL_PROPERTY_NAME, System.getProperty(LOCAL_REPO_URL_PROPERTY_NAME)));
    }
    // Every JVM option has to come before --module, because whatever follows the main module is
    // passed as program arguments.
    commandLine.addAll(asList(systemProperty(EMBEDDED_ISOLATION_PROPERTY_NAME, isolation),
                              systemProperty(MULE_VERSION_PROPERTY_NAME, System.getProperty(MULE_VERSION_PROPERTY_NAME)),
                              systemProperty(RUNTIME_PRODUCT_PROPERTY_NAME, runtimeProduct),
                              systemProperty("mule.testingMode", testingMode),
                              systemProperty(APP_LOCATION_PROPERTY_NAME, muleApp),
                              systemProperty(CONTAINER_FOLDER_PROPERTY_NAME, containerFolder),
                              systemProperty(PORT_NUMBER_PROPERTY_NAME, httpListenerPort),
                              systemProperty(LISTENER_PATH_PROPERTY_NAME, LISTENER_PATH_PROPERTY_VALUE),
                              systemProperty(RESPONSE_MESSAGE_PROPERTY_NAME, RESPONSE_MESSAGE_PROPERTY_VALUE),
                              systemProperty("mule.simpleLog", "true"),
                              "--module",
                              mainClass));

    // inheritIO sends the child output to the test's own console, so application logs appear with
    // the test output.
    Process process = new ProcessBuilder(commandLine).inheritIO().redirectErrorStream(true).start();


    // The finally block kills the child whether the probe passes or times out, so no stray JVM
    // keeps holding the port.
    try {
      // The probe is retried every 100 ms until it passes or the 150000 ms limit is reached.
      new PollingProber(PROBE_TIMEOUT_MILLIS, PROBE_POLL_DELAY_MILLIS).check(new JUnitProbe() {

        @Override
        protected boolean test() throws IOException {

          HttpResponse response = Request.Get(format("http://localhost:%s/" + LISTENER_PATH_PROPERTY_VALUE, httpListenerPort))
              .connectTimeout(REQUEST_TIMEOUT).socketTimeout(REQUEST_TIMEOUT)
              .execute().returnResponse();
          // A body other than the configured message fails this attempt, and the prober tries
          // again.
          assertThat(IOUtils.toString(response.getEntity().getContent()), is(RESPONSE_MESSAGE_PROPERTY_VALUE));
          return true;
        }
      });
    } finally {
      process.destroy();
    }
    // waitFor blocks until the child ends; 143 shows the SIGTERM from destroy ended it, not a
    // crash or exit of its own.
    assertThat(process.waitFor(), is(SIGTERM_EXIT_VALUE));
  }

  // Accepts any Object so Files, booleans and Integers are formatted with their string form, e.g.
  // port.number and 7123 give -Dport.number=7123.
  private String systemProperty(String key, Object value) {
    return format("-D%s=%s", key, value);
  }
}
