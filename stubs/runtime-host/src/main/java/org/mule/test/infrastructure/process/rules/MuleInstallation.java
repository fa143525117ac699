// Stand-in for the host test kit rule that lays out a runtime distribution for a test: the
// distribution (system property mule.distribution, a zip or a folder) is unpacked or copied into a
// folder of its own (under mule.test.installation.dir, default the system temporary folder), once
// until the rule ends, and removed then.
package org.mule.test.infrastructure.process.rules;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.zeroturnaround.zip.ZipUtil;

public class MuleInstallation extends ExternalResource {

  public static final String DISTRIBUTION_PROPERTY = "mule.distribution";

  private final String locationSuffix;
  private File installationFolder;
  private File muleHome;

  public MuleInstallation() {
    this("");
  }

  public MuleInstallation(String locationSuffix) {
    this.locationSuffix = locationSuffix;
  }

  @Override
  protected void before() throws IOException {
    if (muleHome != null) {
      return;
    }
    String distribution = System.getProperty(DISTRIBUTION_PROPERTY);
    if (distribution == null) {
      throw new IllegalStateException("Set the system property " + DISTRIBUTION_PROPERTY + " to a runtime distribution");
    }
    File source = new File(distribution);
    File parent = new File(System.getProperty("mule.test.installation.dir", System.getProperty("java.io.tmpdir")));
    installationFolder = Files.createTempDirectory(parent.toPath(), "mule" + locationSuffix + "-").toFile();
    if (source.isDirectory()) {
      FileUtils.copyDirectory(source, installationFolder);
      muleHome = installationFolder;
    } else {
      ZipUtil.unpack(source, installationFolder);
      File[] roots = installationFolder.listFiles(File::isDirectory);
      muleHome = roots != null && roots.length == 1 ? roots[0] : installationFolder;
    }
  }

  @Override
  protected void after() {
    FileUtils.deleteQuietly(installationFolder);
    installationFolder = null;
    muleHome = null;
  }

  public String getMuleHome() {
    if (muleHome == null) {
      try {
        before();
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return muleHome.getAbsolutePath();
  }
}
