/*
 * Builds test artifacts by staging files in a randomly named folder under the given temporary
 * folder and zipping that folder into a bundle. The constructor creates the staging folder,
 * addClass and addResourceFile copy files into it and return the subclass type for chaining, and
 * generatePackedFile zips it using a suffix the subclass chooses. Only the most recent bundle is
 * kept on disk.
 */
package com.garletia.mule.distributions.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.zeroturnaround.zip.ZipUtil;

public abstract class AbstractArtifactGenerator<G extends AbstractArtifactGenerator> {

  protected final String artifactName;
  protected final File artifactFolder;
  private final File temporaryFolder;
  private File artifactBundleFile;

  public AbstractArtifactGenerator(String artifactName, File temporaryFolder) {
    this.temporaryFolder = temporaryFolder;
    this.artifactName = artifactName;
    artifactFolder = new File(temporaryFolder, UUID.randomUUID().toString());
    artifactFolder.mkdirs();
  }

  public G addClass(File clazzFile) {
    try {
      FileUtils.copyFile(clazzFile, new File(artifactFolder, clazzFile.getName()));
      // Unchecked cast to the subclass type named by G, so chained calls keep the subclass's own
      // methods available.
      return (G) this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public G addResourceFile(File resourceFile, Path targetPath) {
    try {
      FileUtils.copyFile(resourceFile, artifactFolder.toPath().resolve(targetPath).toFile());
      return (G) this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected File generatePackedFile(String fileSuffix) {
    // Calling this again deletes the previous bundle file before writing the new one.
    if (artifactBundleFile != null)
      FileUtils.deleteQuietly(artifactBundleFile);
    // The bundle goes into its own fresh folder outside artifactFolder, so the zip never includes
    // itself and is always named exactly artifactName plus the suffix.
    File zipFolder = new File(temporaryFolder, UUID.randomUUID().toString());
    zipFolder.mkdirs();
    artifactBundleFile = new File(zipFolder, artifactName + fileSuffix);
    ZipUtil.pack(artifactFolder, artifactBundleFile);
    return artifactBundleFile;
  }
}
