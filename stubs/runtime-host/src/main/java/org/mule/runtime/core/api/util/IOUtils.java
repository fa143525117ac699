// Stand-in for the runtime host's IO helpers.
package org.mule.runtime.core.api.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

  private IOUtils() {}

  public static String toString(InputStream input, Charset charset) {
    try {
      return new String(input.readAllBytes(), charset);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static String toString(InputStream input) {
    return toString(input, StandardCharsets.UTF_8);
  }

  /** A resource from the file system (when the name is a file path) or the calling class's class loader. */
  public static URL getResourceAsUrl(String resourceName, Class<?> callingClass) {
    // Unlike Mule's, this lookup never opens a name that is itself a URL string as a URL.
    java.io.File file = new java.io.File(resourceName);
    if (file.exists()) {
      try {
        return file.toURI().toURL();
      } catch (java.net.MalformedURLException e) {
        throw new UncheckedIOException(e);
      }
    }
    URL url = callingClass.getClassLoader().getResource(resourceName);
    return url != null ? url : Thread.currentThread().getContextClassLoader().getResource(resourceName);
  }

  public static InputStream getResourceAsStream(String resourceName, Class<?> callingClass) throws IOException {
    URL url = getResourceAsUrl(resourceName, callingClass);
    return url == null ? null : url.openStream();
  }

  public static String getResourceAsString(String resourceName, Class<?> callingClass) throws IOException {
    try (InputStream input = getResourceAsStream(resourceName, callingClass)) {
      return input == null ? null : toString(input);
    }
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) {
      return;
    }
    try {
      closeable.close();
    } catch (IOException e) {
      // quietly
    }
  }
}
