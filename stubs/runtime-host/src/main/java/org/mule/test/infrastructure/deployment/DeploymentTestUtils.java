// Stand-in for the host test kit deployment assertions.
package org.mule.test.infrastructure.deployment;

import static org.junit.Assert.assertTrue;

import java.io.File;

public final class DeploymentTestUtils {

  private DeploymentTestUtils() {}

  public static void assertFileExists(File baseFolder, String filePath) {
    assertTrue("File does not exist: " + filePath, new File(baseFolder, filePath).exists());
  }
}
