/*
 * Parses the launch arguments, registers the bootstrap configurers on the container wrapper and
 * then starts the container. `main` builds the default container factory and obtains the wrapper,
 * then hands both to `bootstrap`. `bootstrap` parses the command line first, and a parse failure
 * halts before anything is registered. The configurers are added in a fixed order before
 * `configureAndStart` runs. The licence configurer is picked from whichever licence option is
 * present, and file arguments are resolved against a wrapper working directory when one is passed.
 */
package com.garletia.mule.runtime;

import com.garletia.mule.runtime.module.reboot.FipsBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseCheckBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseInstallBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseUninstallBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseVerifyBootstrapConfigurer;
import com.garletia.mule.runtime.module.reboot.license.LicenseVerifyDetailsBootstrapConfigurer;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.mule.runtime.module.boot.internal.BootModuleLayerValidationBootstrapConfigurer;
import org.mule.runtime.module.boot.internal.BootstrapConfigurer;
import org.mule.runtime.module.boot.internal.DefaultMuleContainerFactory;
import org.mule.runtime.module.boot.internal.MuleContainerFactory;
import org.mule.runtime.module.boot.internal.MuleContainerWrapper;
import org.mule.runtime.module.boot.internal.MuleContainerWrapperProvider;
import org.mule.runtime.module.boot.internal.MuleLog4jConfigurer;
import org.mule.runtime.module.boot.internal.SLF4JBridgeHandlerBootstrapConfigurer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleContainerBootstrap {

  static final String INSTALL_LICENSE_CMD = "installLicense";
  static final String UNINSTALL_LICENSE_CMD = "unInstallLicense";
  static final String VERIFY_LICENSE_CMD = "verifyLicense";
  static final String VERIFY_LICENSE_DETAILS_CMD = "verifyLicenseDetails";
  /**
   * Each row is {option name, whether it takes an argument, description}. `parseCommandLine` uses
   * the name as both the short and the long option, and turns the middle entry into a boolean with
   * `Boolean.valueOf`.
   */
  private static final String[][] CLI_OPTIONS =
      new String[][] {{"main", Boolean.TRUE.toString(), "Main Class"},
          {INSTALL_LICENSE_CMD, Boolean.TRUE.toString(), "Replace current license with new license supplied"},
          {UNINSTALL_LICENSE_CMD, Boolean.FALSE.toString(), "Uninstall current license"},
          {VERIFY_LICENSE_CMD, Boolean.FALSE.toString(), "Prints currently installed license details"},
          {VERIFY_LICENSE_DETAILS_CMD, Boolean.TRUE.toString(), "Prints license supplied details"},
          {"version", Boolean.FALSE.toString(), "Show product and version information"}};

  public static void main(String[] args) throws Exception {
    MuleContainerFactory muleContainerFactory = new DefaultMuleContainerFactory("mule.home", "mule.base");
    MuleContainerWrapper muleContainerWrapper = MuleContainerWrapperProvider.getMuleContainerWrapper();
    bootstrap(muleContainerFactory, muleContainerWrapper, args);
  }

  /**
   * Package-private so that a caller can pass its own factory and wrapper. The wrapper receives
   * the parsed command line both for the licence choice and for `configureAndStart`.
   */
  static void bootstrap(MuleContainerFactory muleContainerFactory, MuleContainerWrapper muleContainerWrapper,
                        String... args) {
    CommandLine commandLine;
    try {
      commandLine = parseCommandLine(args);
    } catch (Exception ex) {
      // Exit code 1 with the parser's message. The return leaves `commandLine` unused and skips
      // all configurer registration.
      muleContainerWrapper.haltAndCatchFire(1, ex.getMessage());
      return;
    }

    // Registration order here is the order the wrapper receives the configurers. The licence
    // configurer comes after logging setup and module layer validation, and before FIPS.
    muleContainerWrapper.addBootstrapConfigurer(new SLF4JBridgeHandlerBootstrapConfigurer());
    muleContainerWrapper.addBootstrapConfigurer(new MuleLog4jConfigurer());
    muleContainerWrapper.addBootstrapConfigurer(new BootModuleLayerValidationBootstrapConfigurer());
    muleContainerWrapper.addBootstrapConfigurer(createLicenseBootstrapConfigurer(commandLine));
    muleContainerWrapper.addBootstrapConfigurer(new FipsBootstrapConfigurer());

    muleContainerWrapper.configureAndStart(muleContainerFactory, commandLine);
  }

  private static CommandLine parseCommandLine(String[] args) throws ParseException {
    final Options options = new Options();
    for (String[] element : CLI_OPTIONS) {
      options.addOption(element[0], element[0], Boolean.valueOf(element[1]), element[2]);
    }

    // With `stopAtNonOption` set to true, parsing stops at the first token it does not recognise,
    // and that token and all after it land in `getArgs()`. That is where `resolveInWorkDir` looks
    // for `wrapper.working.dir=`.
    return DefaultParser.builder().get().parse(options, args, true);
  }

  /**
   * Checks the options in a fixed order: install, uninstall, verify, verify details. The first one
   * present wins, so passing both `-installLicense` and `-verifyLicense` only installs. With none
   * of them present, a `LicenseCheckBootstrapConfigurer` is returned.
   */
  private static BootstrapConfigurer createLicenseBootstrapConfigurer(final CommandLine commandLine) {
    Logger licenseBootstrapLogger = LoggerFactory.getLogger(LicenseBootstrapConfigurer.class);
    if (commandLine.hasOption(INSTALL_LICENSE_CMD)) {
      return new LicenseInstallBootstrapConfigurer(licenseBootstrapLogger,
                                                   resolveInWorkDir(commandLine,
                                                                    commandLine.getOptionValue(INSTALL_LICENSE_CMD)));
    } else if (commandLine.hasOption(UNINSTALL_LICENSE_CMD)) {
      return new LicenseUninstallBootstrapConfigurer(licenseBootstrapLogger);
    } else if (commandLine.hasOption(VERIFY_LICENSE_CMD)) {
      return new LicenseVerifyBootstrapConfigurer(licenseBootstrapLogger);
    } else if (commandLine.hasOption(VERIFY_LICENSE_DETAILS_CMD)) {
      return new LicenseVerifyDetailsBootstrapConfigurer(licenseBootstrapLogger,
                                                         resolveInWorkDir(commandLine,
                                                                          commandLine
                                                                              .getOptionValue(VERIFY_LICENSE_DETAILS_CMD)));
    }
    return new LicenseCheckBootstrapConfigurer(licenseBootstrapLogger, true);
  }

  /**
   * Scans the leftover arguments in order and uses the first `wrapper.working.dir=` entry.
   * Splitting with limit 2 keeps any later '=' in the directory. For example,
   * `wrapper.working.dir=/opt/mule` with `lic/a.lic` gives `/opt/mule/lic/a.lic`. An absolute file
   * path is returned unchanged by `resolve`.
   */
  private static Path resolveInWorkDir(CommandLine commandLine, String file) {
    // Resolve the file against the wrapper working dir, if one was passed as an argument
    for (String arg : commandLine.getArgs()) {
      if (arg.startsWith("wrapper.working.dir=")) {
        String workingDir = arg.split("=", 2)[1];
        return Paths.get(workingDir).resolve(file).normalize();
      }
    }

    // With no working-directory argument, the path stays as given and is relative to the JVM's
    // current directory.
    return Paths.get(file);
  }
}
