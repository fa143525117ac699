// Stand-in for the host test kit artifact file builder.
package org.mule.runtime.module.artifact.builder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.mule.tck.ZipUtils;

/**
 * Test kit builder of a zipped artifact named {@code <id>-1.0.0-<classifier>.zip}: the custom resources plus the
 * libraries under {@code lib/}.
 */
public abstract class AbstractArtifactFileBuilder<T extends AbstractArtifactFileBuilder<T>> {

  private final String artifactId;
  private final String version = "1.0.0";
  private final List<Path> libraries = new ArrayList<>();
  private Path artifactFile;
  private Path tempFolder;

  public AbstractArtifactFileBuilder(String id) {
    this.artifactId = id;
  }

  public AbstractArtifactFileBuilder(T source) {
    this(source.getArtifactId(), source);
  }

  public AbstractArtifactFileBuilder(String id, T source) {
    this.artifactId = id;
    this.libraries.addAll(((AbstractArtifactFileBuilder<?>) source).libraries);
  }

  protected abstract T getThis();

  protected abstract List<ZipUtils.ZipResource> getCustomResources() throws IOException;

  public abstract String getConfigFile();

  public abstract String getClassifier();

  public String getArtifactId() {
    return artifactId;
  }

  public String getId() {
    return artifactId + "-" + version + "-" + getClassifier();
  }

  public T usingLibraries(Path... libs) {
    checkImmutable();
    libraries.addAll(List.of(libs));
    return getThis();
  }

  protected void checkImmutable() {
    if (artifactFile != null) {
      throw new IllegalStateException("Cannot change attributes once the artifact file was built");
    }
  }

  protected Path getTempFolder() {
    if (tempFolder == null) {
      try {
        tempFolder = Files.createTempDirectory("artifact-builder");
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
      tempFolder.toFile().deleteOnExit();
    }
    return tempFolder;
  }

  public Path getArtifactFile() {
    if (artifactFile == null) {
      try {
        List<ZipUtils.ZipResource> resources = new ArrayList<>(getCustomResources());
        for (Path library : libraries) {
          resources.add(new ZipUtils.ZipResource(library.toString(), "lib/" + library.getFileName()));
        }
        Path file = getTempFolder().resolve(getId() + ".zip");
        ZipUtils.compress(file.toFile(), resources.toArray(new ZipUtils.ZipResource[0]));
        artifactFile = file;
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }
    return artifactFile;
  }
}
