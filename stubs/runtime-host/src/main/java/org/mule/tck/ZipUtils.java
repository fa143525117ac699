// Stand-in for the host test kit zip helper.
package org.mule.tck;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

  private ZipUtils() {}

  public static class ZipResource {

    private final String file;
    private final String alias;

    public ZipResource(String file, String alias) {
      this.file = file;
      this.alias = alias;
    }

    public String getFile() { return file; }

    public String getAlias() { return alias; }
  }

  public static void compress(File targetFile, ZipResource[] resources) {
    try (OutputStream out = Files.newOutputStream(targetFile.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
      for (ZipResource resource : resources) {
        zip.putNextEntry(new ZipEntry(resource.getAlias()));
        Files.copy(new File(resource.getFile()).toPath(), zip);
        zip.closeEntry();
      }
    } catch (IOException e) {
      throw new IllegalStateException("Cannot create zip file " + targetFile, e);
    }
  }
}
