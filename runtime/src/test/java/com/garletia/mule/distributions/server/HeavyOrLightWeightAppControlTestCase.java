/*
 * Compares how lightweight and heavyweight Mule application packages get their dependencies during
 * deployment. Each test starts from a stopped runtime with nothing deployed and an empty runtime
 * internal repository; before() and after() restore that state. The lightweight tests check two
 * cases: with the default start arguments, dependencies land in the runtime's shared repository;
 * without those arguments, deployment fails with an artifact-not-found error. The heavyweight test
 * checks that the app's own repository already holds its plugins, that deployment leaves it
 * unchanged, and that the runtime repository stays empty. Repository contents come from a
 * recursive walk that keeps only visible regular files.
 */
package com.garletia.mule.distributions.server;

import static com.jayway.awaitility.Awaitility.await;
import static com.garletia.mule.distributions.utils.ApplicationUtils.appWasDisposed;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.LONG_TIMEOUT_TEST_SECS;
import static java.util.stream.Collectors.toList;
import static org.apache.commons.io.FileUtils.iterateFiles;
import static org.apache.commons.io.FileUtils.readFileToString;
import static org.hamcrest.Matchers.allOf;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.empty;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.hamcrest.core.IsCollectionContaining.hasItem;
import static org.junit.Assert.assertThat;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Features;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;

@Feature("Integration Tests")
@Features({@Feature("Deployment type"), @Feature("Integration Tests")})
public class HeavyOrLightWeightAppControlTestCase extends AbstractEeAppControl {

  private final static String LIGHTWEIGHT_APP = "lightweight";
  private static final BundleDescriptor lightweightApplicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(LIGHTWEIGHT_APP)
      .setVersion("1.0.0")
      .setClassifier("mule-application-light-package")
      .build();
  private static final File lightweightApplicationArtifact =
      installMavenArtifact(LIGHTWEIGHT_APP, lightweightApplicationDescriptor);

  private final static String HEAVYWEIGHT_APP = "heavyweight";
  private static final BundleDescriptor heavyweightApplicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(HEAVYWEIGHT_APP)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();
  private static final File heavyweightApplicationArtifact =
      installMavenArtifact(HEAVYWEIGHT_APP, heavyweightApplicationDescriptor);

  @Before
  public void before() throws IOException {
    getMule().stop();
    getMule().undeployAll();
    // The runtime repository is recreated empty, because getRepositoryContents throws when the
    // folder is missing and some tests call it with no existence check.
    getMule().getRuntimeInternalRepository().mkdir();
  }

  @After
  public void after() throws IOException {
    getMule().stop();
    getMule().undeployAll();
    // The entire runtime repository will be deleted since this is the only internal repository thing that the runtime creates.
    FileUtils.deleteDirectory(getMule().getRuntimeInternalRepository());
    getMule().getRuntimeInternalRepository().mkdir();
  }

  @Test
  @Story("LightWeight")
  public void lightweightAppDeploymentDownloadsDependenciesFromRemoteRepo() throws IOException {
    getMule().deploy(lightweightApplicationArtifact.getAbsolutePath());
    final String deployedAppName = lightweightApplicationDescriptor.getArtifactFileName();

    // These default arguments are what set this test apart from
    // lightweightAppDeploymentFailsIfNoRemoteRepoConfigured. That test calls start() with no
    // arguments and expects the dependency download to fail.
    String[] args = getArgumentsIncludingDefaults(false);
    getMule().start(args);
    assertAppIsDeployed(deployedAppName);

    // A lightweight package must leave its own artifact repository absent; its plugin jars are
    // expected in the shared runtime repository instead.
    assertThat("Some dependencies were downloaded to the artifact's repository",
               getMule().getArtifactInternalRepository(deployedAppName).exists(),
               is(false));

    final Collection<File> repoContens = getRepositoryContents(getMule().getRuntimeInternalRepository());
    List<String> repoContentNames = repoContens.stream().map(File::getName).collect(toList());

    assertThat(repoContens.toString(), repoContentNames,
               hasItem(allOf(startsWith("mule-sockets-connector"), endsWith("-mule-plugin.jar"))));

    // Only the app's plugin dependencies may be downloaded; no mule-core jar may appear among
    // them.
    assertThat(repoContens.toString(), repoContentNames,
               not(hasItem(allOf(startsWith("mule-core"), endsWith(".jar")))));
  }

  @Test
  @Story("LightWeight")
  public void lightweightAppDeploymentFailsIfNoRemoteRepoConfigured() throws IOException {
    getMule().deploy(lightweightApplicationArtifact.getAbsolutePath());
    final String deployedAppName = lightweightApplicationDescriptor.getArtifactFileName();

    getMule().start();

    // The bound comes from the mule.test.deployment.timeout system property and defaults to 30000.
    // appWasDisposed is polled until the failed app has been torn down.
    await().atMost(Integer.getInteger("mule.test.deployment.timeout", 30000), TimeUnit.SECONDS)
        .until(() -> appWasDisposed(getMule(), deployedAppName));
    assertAppNotDeployed(deployedAppName);

    // until runs this block again and again until none of its assertions fail or
    // getTestTimeoutSecs seconds pass.
    await().atMost(getTestTimeoutSecs(), TimeUnit.SECONDS).until(() -> {
      try {
        assertThat("Expected an exception resolving a dependency.",
                   readFileToString(getMule().getLog()),
                   containsString("org.eclipse.aether.transfer.ArtifactNotFoundException: Could not find artifact org.mule.connectors:mule-sockets-connector"));
      } catch (IOException e) {
        // The lambda cannot throw the checked IOException, so a failure to read the log is
        // rethrown as an unchecked exception.
        throw new IllegalStateException("Couldn't get Mule log file", e);
      }

      assertThat("Some dependencies were downloaded to the artifact's repository",
                 getMule().getArtifactInternalRepository(deployedAppName).exists(),
                 is(false));

      assertThat(getRepositoryContents(getMule().getRuntimeInternalRepository()),
                 empty());
    });
  }

  @Description("Test case for MULE-12298 and MULE-12317")
  @Story("HeavyWeight")
  @Test
  public void heavyweightAppDeploymentDoesntDownloadDependenciesFromRemoteRepo() throws IOException {
    getMule().deploy(heavyweightApplicationArtifact.getAbsolutePath());
    final String deployedAppName = heavyweightApplicationDescriptor.getArtifactFileName();

    getMule().start();

    // The app's repository is captured right after start, before deployment is confirmed. It must
    // already contain the HTTP connector plugin shipped inside the heavyweight package.
    final Collection<File> repoWithApp = getArtifactInternalRepoContents(deployedAppName);
    assertThat(repoWithApp.toString(),
               repoWithApp.stream().map(File::getName).collect(toList()),
               hasItem(allOf(startsWith("mule-http-connector"), endsWith("-mule-plugin.jar"))));
    assertAppIsDeployed(deployedAppName);

    // Comparing with the earlier capture shows that deployment added no files to the app's
    // repository and removed none.
    assertThat(getArtifactInternalRepoContents(deployedAppName), equalTo(repoWithApp));
    // Guarded by exists because getRepositoryContents throws NoSuchElementException for a missing
    // folder, and here an absent runtime repository is acceptable.
    if (getMule().getRuntimeInternalRepository().exists()) {
      assertThat(getRepositoryContents(getMule().getRuntimeInternalRepository()), empty());
    }
  }

  private Collection<File> getArtifactInternalRepoContents(String artifactName) {
    File repository = getMule().getArtifactInternalRepository(artifactName);
    return getRepositoryContents(repository);
  }

  private Collection<File> getRepositoryContents(File repository) {
    if (repository.exists() && repository.isDirectory()) {
      List<File> repoFiles = new LinkedList<>();
      Iterator<File> iterateFiles =
          iterateFiles(repository, HiddenFileFilter.VISIBLE, HiddenFileFilter.VISIBLE);

      while (iterateFiles.hasNext()) {
        File current = iterateFiles.next();

        if (current.isFile()) {
          repoFiles.add(current);
        }
      }
      return repoFiles;
    } else {
      // A missing repository fails the calling test instead of reading as empty; this is why the
      // heavyweight test checks exists first.
      throw new NoSuchElementException("No internal repository found");
    }
  }

  @Override
  public int getTestTimeoutSecs() {
    return LONG_TIMEOUT_TEST_SECS;
  }
}
