// Stand-in for the host test kit application artifact builder.
package org.mule.runtime.module.deployment.impl.internal.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An application zip holding its configuration file (a class path resource) as {@code mule-config.xml}.
 */
public class ApplicationFileBuilder {

  private final String id;
  private String configResource;

  public ApplicationFileBuilder(String id) {
    this.id = id;
  }

  public ApplicationFileBuilder definedBy(String configResource) {
    this.configResource = configResource;
    return this;
  }

  public Path getArtifactFile() {
    try {
      Path zip = Files.createTempDirectory("app").resolve(id + ".zip");
      try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
        out.putNextEntry(new ZipEntry("mule-config.xml"));
        if (configResource != null) {
          try (InputStream config = Thread.currentThread().getContextClassLoader().getResourceAsStream(configResource)) {
            if (config != null) {
              config.transferTo(out);
            }
          }
        }
        out.closeEntry();
      }
      return zip;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
