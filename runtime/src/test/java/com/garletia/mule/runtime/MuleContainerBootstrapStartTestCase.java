package com.garletia.mule.runtime;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.is;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start as the README runs it: {@link MuleContainerBootstrap#main} in a child JVM on the program's own
 * class path as bin/mule builds it ({@code $MULE_BASE/conf}, the classes, target/classpath.txt), with Mule home,
 * base and working directory in a temporary folder (where the license state goes). No license is installed.
 */
public class MuleContainerBootstrapStartTestCase {

  @TempDir
  Path muleBase;

  @BeforeEach
  void createConf() throws IOException {
    // bin/mule puts conf first on the class path; one test writes verification parameters under
    // it.
    Files.createDirectories(muleBase.resolve("conf"));
  }

  @Test
  void versionPrintsProductAndVersion() throws Exception {
    Run run = start(List.of(), "-version");

    // The child's whole output is the failure reason, so a wrong exit code shows what the program
    // printed.
    assertThat(run.output, run.exitCode, is(0));
    assertThat(run.output, containsString("Product: Garletia Enterprise Runtime"));
    assertThat(run.output, containsString("Version: 1.0.0-SNAPSHOT"));
  }

  @Test
  void startWithoutLicenseIsRefused() throws Exception {
    Run run = start(List.of());

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("Couldn't validate license key!"));
    assertThat(run.output, containsString("There is no license certificate installed"));
  }

  @Test
  void startWithoutLicenseInTestingModeRunsTheContainer() throws Exception {
    assertRunsUntilStopped(List.of("-Dmule.testingMode=true"));
  }

  @Test
  void fipsStartInTestingModeRunsTheContainer() throws Exception {
    assertRunsUntilStopped(List.of("-Dmule.testingMode=true", "-Dmule.security.model=fips140-2"));
  }

  private void assertRunsUntilStopped(List<String> jvmArgs) throws Exception {
    Path output = muleBase.resolve("out.txt");
    Process process = processBuilder(muleBase, jvmArgs).redirectOutput(output.toFile()).start();
    try {
      String text = "";
      // Polls every 100 ms at most 600 times, about 60 seconds; a container not up by then fails
      // on the asserts below.
      for (int i = 0; i < 600 && !(text.contains("Mule container started") && text.contains("testing mode")); i++) {
        Thread.sleep(100);
        text = Files.readString(output);
      }
      assertThat(text, containsString("Running Mule in testing mode"));
      assertThat(text, containsString("Mule container started"));
      // The container must still be running after it reported starting, not have exited.
      assertThat(process.isAlive(), is(true));
    } finally {
      // Runs even when an assert fails, so no container is left running on the temporary folder.
      process.destroy();
      process.waitFor(30, TimeUnit.SECONDS);
    }
  }

  @Test
  void installInvalidLicenseIsRefused() throws Exception {
    Path license = Files.writeString(muleBase.resolve("invalid.lic"), "not a license");

    Run run = start(List.of(), "-installLicense", license.toString());

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("InvalidLicenseKeyException"));
    // A refused license must stay where it was.
    assertThat("license file moved", Files.exists(license), is(true));
  }

  @Test
  void installMissingLicenseIsRefused() throws Exception {
    Path license = muleBase.resolve("missing.lic");

    Run run = start(List.of(), "-installLicense", license.toString());

    assertThat(run.output, run.exitCode, is(1));
    // The expected message holds the full path of the missing file, so it follows the temporary
    // folder.
    assertThat(run.output, containsString("java.io.IOException: License key file - " + license + " not found!"));
  }

  @Test
  void verifyLicenseSaysNoneIsInstalled() throws Exception {
    Run run = start(List.of(), "-verifyLicense");

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("There is no license certificate installed"));
  }

  @Test
  void verifyLicenseDetailsOfInvalidFileIsRefused() throws Exception {
    Path license = Files.writeString(muleBase.resolve("invalid.lic"), "not a license");

    Run run = start(List.of(), "-verifyLicenseDetails", license.toString());

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("InvalidLicenseKeyException"));
    assertThat(run.output.contains("Valid license key"), is(false));
  }

  @Test
  void verificationParametersOnTheClassPathAreNotUsed() throws Exception {
    Path parameters = muleBase.resolve("conf/licm/com.garletia.licm.properties");
    Files.createDirectories(parameters.getParent());
    // conf is on the child's class path, so this proves the program does not take verification
    // parameters from there.
    Files.writeString(parameters, "alias=mine\nstorePwd=secret1\ncipherPwd=secret1\n");
    Path license = Files.writeString(muleBase.resolve("invalid.lic"), "not a license");

    Run run = start(List.of(), "-verifyLicenseDetails", license.toString());

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("License verification parameters licm/com.garletia.licm.properties not found"));
  }

  @Test
  void unInstallLicenseSaysSo() throws Exception {
    Run run = start(List.of(), "-unInstallLicense");

    assertThat(run.output, run.exitCode, is(0));
    assertThat(run.output, containsString("Uninstalled license key."));
  }

  @Test
  void commandLineThatDoesNotParseHalts() throws Exception {
    // -installLicense without its file argument fails command line parsing before anything runs.
    Run run = start(List.of(), "-installLicense");

    assertThat(run.output, run.exitCode, is(1));
    assertThat(run.output, containsString("Missing argument for option: installLicense"));
  }

  @Test
  void fipsWithoutItsProviderExitsWith2() throws Exception {
    // A provider class that cannot be loaded makes FIPS setup fail with exit code 2, kept apart
    // from the license refusals' 1.
    Run run = start(List.of("-Dmule.security.model=fips140-2", "-Dmule.fips.provider=no.such.FipsProvider"));

    assertThat(run.output, run.exitCode, is(2));
    assertThat(run.output,
               containsString("Error found when trying to configure FIPS: java.lang.ClassNotFoundException: no.such.FipsProvider"));
  }

  /**
   * The program's start as bin/mule runs it with {@code muleBase} as Mule home, base and working directory.
   */
  public static ProcessBuilder processBuilder(Path muleBase, List<String> jvmArgs, String... args) throws IOException {
    List<String> command = new ArrayList<>();
    // The child runs on the same Java as the test.
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    command.addAll(jvmArgs);
    command.add("-Dmule.home=" + muleBase);
    command.add("-Dmule.base=" + muleBase);
    command.add("-cp");
    command.add(String.join(File.pathSeparator, muleBase.resolve("conf").toString(),
                            Path.of("target", "classes").toAbsolutePath().toString(),
                            Files.readString(Path.of("target", "classpath.txt")).trim()));
    command.add(MuleContainerBootstrap.class.getName());
    command.addAll(List.of(args));
    // stderr is merged into the output so stack traces are part of what tests match; relative
    // paths resolve against muleBase.
    return new ProcessBuilder(command).directory(muleBase.toFile()).redirectErrorStream(true);
  }

  private Run start(List<String> jvmArgs, String... args) throws Exception {
    // Every run in a test writes the same out.txt, replacing the previous output.
    File output = muleBase.resolve("out.txt").toFile();
    Process process = processBuilder(muleBase, jvmArgs, args).redirectOutput(output).start();
    // A start that has not ended after 120 seconds is killed and its output goes into the failure.
    if (!process.waitFor(120, TimeUnit.SECONDS)) {
      process.destroyForcibly();
      throw new AssertionError("Start did not end: " + Files.readString(output.toPath()));
    }
    return new Run(process.exitValue(), Files.readString(output.toPath()));
  }

  private record Run(int exitCode, String output) {
  }
}
