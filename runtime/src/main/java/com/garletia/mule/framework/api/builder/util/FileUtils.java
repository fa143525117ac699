package com.garletia.mule.framework.api.builder.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Lists the jars of a dependencies bundle, either a zip or a folder, as URLs for a class loader.
 */
public final class FileUtils {

  private FileUtils() {}

  /**
   * Unpacks the zip into a temporary folder and lists its jars.
   *
   * @param zip    the dependencies bundle
   * @param filter keeps the jars it accepts
   * @return the URLs of the kept jars, in name order
   */
  public static List<URL> getDependenciesFromZip(Path zip, Predicate<Path> filter) {
    try {
      // Each call unpacks into a new folder, so bundles from separate calls never mix.
      Path folder = Files.createTempDirectory("mule-framework-dependencies");
      folder.toFile().deleteOnExit();
      try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
          // Normalizing before the check means an entry such as "../x.jar" resolves outside the
          // folder and fails the whole unpack.
          Path target = folder.resolve(entry.getName()).normalize();
          if (!target.startsWith(folder)) {
            throw new IOException("Entry outside the bundle: " + entry.getName());
          }
          if (entry.isDirectory()) {
            Files.createDirectories(target);
          } else {
            // Parents are created even when the zip has no directory entries for them.
            Files.createDirectories(target.getParent());
            copy(in, target);
          }
        }
      }
      return getDependenciesFromPath(folder, filter);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Lists the jars under the folder, at any depth.
   *
   * @param folder the dependencies bundle
   * @param filter keeps the jars it accepts
   * @return the URLs of the kept jars, in name order
   */
  public static List<URL> getDependenciesFromPath(Path folder, Predicate<Path> filter) {
    try (Stream<Path> files = Files.walk(folder)) {
      // The suffix test is case sensitive, so "lib.JAR" is not listed. The filter gets the full
      // path, and the sort uses Path's natural order.
      return files.filter(path -> path.toString().endsWith(".jar") && Files.isRegularFile(path))
          .filter(filter)
          .sorted()
          .map(FileUtils::toUrl)
          .collect(Collectors.toList());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static void copy(InputStream in, Path target) throws IOException {
    // A repeated entry name overwrites the file written earlier.
    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
  }

  private static URL toUrl(Path path) {
    try {
      return path.toUri().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
