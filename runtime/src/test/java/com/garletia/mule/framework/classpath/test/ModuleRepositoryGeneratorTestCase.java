/*
 * Runs the module repository generator into a temporary folder, then parses the
 * module-repository.json it writes there. Checks that the mule-framework-logging module exists and
 * exports exactly the expected packages. Generation has to come first, because the read step opens
 * that file at the folder root.
 */
package com.garletia.mule.framework.classpath.test;

import com.garletia.mule.framework.classpath.ModuleRepositoryGenerator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.container.api.ModuleRepository;
import org.mule.runtime.jpms.api.MuleContainerModule;

public class ModuleRepositoryGeneratorTestCase {

  private static final String MODULE_REPOSITORY_JSON = "module-repository.json";

  private static final String MULE_FRAMEWORK_LOGGING = "mule-framework-logging";

  /**
   * Eight distinct package names, so the size and content checks below together require this exact
   * set.
   */
  private static final List<String> MULE_FRAMEWORK_LOGGING_EXPORTED_PACKAGES =
      Arrays.asList(
          "org.apache.commons.logging",
          "org.apache.log4j",
          "org.apache.log4j.helpers",
          "org.apache.log4j.spi",
          "org.slf4j",
          "org.slf4j.event",
          "org.slf4j.helpers",
          "org.slf4j.spi");

  /**
   * JUnit gives each test a fresh folder and deletes it afterwards.
   */
  @Rule public TemporaryFolder tempFolder = new TemporaryFolder();

  @Test
  public void testGeneration() throws IOException {
    new ModuleRepositoryGenerator().generate(tempFolder.getRoot());

    final Path moduleRepositoryPath =
        Paths.get(Paths.get(tempFolder.getRoot().toURI()).toString(), "/", MODULE_REPOSITORY_JSON);

    ModuleRepository moduleRepository =
        ModuleRepositoryGenerator.read(Files.newInputStream(moduleRepositoryPath));

    Optional<MuleContainerModule> muleFrameworkLogging =
        moduleRepository.getModules().stream()
            .filter(m -> MULE_FRAMEWORK_LOGGING.equals(m.getName()))
            .findFirst();

    // This check runs before get(), so a missing module fails the assertion instead of throwing
    // NoSuchElementException.
    MatcherAssert.assertThat(muleFrameworkLogging.isPresent(), CoreMatchers.is(true));
    MatcherAssert.assertThat(
        muleFrameworkLogging.get().getExportedPackages(),
        Matchers.hasSize(MULE_FRAMEWORK_LOGGING_EXPORTED_PACKAGES.size()));
    // The list must hold all eight distinct names and have size eight, so it contains exactly
    // them, in any order.
    MatcherAssert.assertThat(
        muleFrameworkLogging.get().getExportedPackages(),
        CoreMatchers.hasItems(MULE_FRAMEWORK_LOGGING_EXPORTED_PACKAGES.toArray(new String[0])));
  }
}
