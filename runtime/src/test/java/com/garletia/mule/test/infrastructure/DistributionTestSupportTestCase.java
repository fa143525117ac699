package com.garletia.mule.test.infrastructure;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.arrayContaining;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import com.garletia.mule.distributions.server.AbstractEeAppControl;
import com.garletia.mule.distributions.utils.ApplicationUtils;
import com.garletia.mule.distributions.utils.DeployableArtifactGenerator;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.test.infrastructure.process.MuleProcessController;
import org.zeroturnaround.zip.ZipUtil;

/**
 * The parts of 016's distribution tests that need no runtime distribution: the application generator, the
 * disposed-application check on the runtime log and the runtime's start arguments.
 */
public class DistributionTestSupportTestCase {

  @Rule
  public TemporaryFolder temporaryFolder = new TemporaryFolder();

  @Test
  public void generatedApplicationDependsOnLibrariesAndSharesOne() throws Exception {
    // An empty file; only its presence in the archive is checked.
    File overrideMe = temporaryFolder.newFile("OverrideMe.class");
    // The last path segment becomes the artifact name, and the archive is named after it with
    // .jar.
    DeployableArtifactGenerator generator = new DeployableArtifactGenerator("apps/generated-app", temporaryFolder.newFolder());

    generator.addClass(overrideMe)
        .dependingOn(new BundleDescriptor.Builder().setGroupId("test").setArtifactId("overrider-plugin").setVersion("1.0.0")
            .setClassifier("mule-plugin").build())
        .dependingOnSharedLibrary(new BundleDescriptor.Builder().setGroupId("test").setArtifactId("overrider-library")
            .setVersion("1.0.0").build());
    File application = generator.generateZipFile();

    assertThat(generator.getArtifactName(), is("generated-app"));
    assertThat(application.getName(), is("generated-app.jar"));
    assertThat(ZipUtil.containsEntry(application, "OverrideMe.class"), is(true));
    // Whitespace is stripped so the checks do not depend on how the pom is indented.
    String pom = new String(ZipUtil.unpackEntry(application, "pom.xml"), UTF_8).replaceAll("\\s", "");
    assertThat(pom, containsString("<artifactId>overrider-plugin</artifactId><version>1.0.0</version>"
        + "<classifier>mule-plugin</classifier>"));
    assertThat(pom, containsString("<artifactId>overrider-library</artifactId><version>1.0.0</version>"));
    assertThat(pom, containsString("<sharedLibrary><groupId>test</groupId><artifactId>overrider-library</artifactId>"
        + "</sharedLibrary>"));
  }

  @Test
  public void applicationCountsAsDisposedOnlyWhenTheLogReportsItsFailedDeployment() throws Exception {
    File muleHome = temporaryFolder.newFolder("mule");
    MuleProcessController mule = new MuleProcessController(muleHome.getAbsolutePath());
    // No log file exists yet, which must count as not disposed.
    assertThat(ApplicationUtils.appWasDisposed(mule, "orders"), is(false));

    File log = new File(muleHome, "logs/mule_ee.log");
    log.getParentFile().mkdirs();
    Files.writeString(log.toPath(), "INFO Started app 'orders'\n");
    // A start line alone does not make the app disposed.
    assertThat(ApplicationUtils.appWasDisposed(mule, "orders"), is(false));

    Files.writeString(log.toPath(), "INFO Started app 'orders'\nERROR Failed to deploy artifact [invoices]\n");
    // Only the app named in the failure line counts as disposed.
    assertThat(ApplicationUtils.appWasDisposed(mule, "invoices"), is(true));
    assertThat(ApplicationUtils.appWasDisposed(mule, "payments"), is(false));
  }

  @Test
  public void startArgumentsAreTheSystemPropertiesDefaultsThenTheTestsOwn() {
    // Properties with the mule.test.muleParam. prefix become arguments: the rest of the key, then
    // = and the value.
    System.setProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE");
    // The remote repository becomes the muleRuntimeConfig remote repository argument.
    System.setProperty("mule.test.maven.remoteRepository", "file:///tmp/remote-repository");
    try {
      // Defaults from system properties come first and the test's own arguments last.
      assertThat(AbstractEeAppControl.getArgumentsIncludingDefaults("-M-Dhttp.port=8081"),
                 arrayContaining("-M-Dmule.jvm.version.extension.enforcement=LOOSE",
                                 "-M-DmuleRuntimeConfig.maven.repositories.remote.url=file:///tmp/remote-repository",
                                 "-M-Dhttp.port=8081"));
      // Passing true yields only the muleParam defaults, without the repository argument.
      assertThat(AbstractEeAppControl.getArgumentsIncludingDefaults(true),
                 arrayContaining("-M-Dmule.jvm.version.extension.enforcement=LOOSE"));
    } finally {
      // Cleared by hand because JUnit 4 does not restore system properties, and other tests would
      // see them.
      System.clearProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement");
      System.clearProperty("mule.test.maven.remoteRepository");
    }
  }
}
