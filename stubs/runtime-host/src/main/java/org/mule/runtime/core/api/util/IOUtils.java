// Stand-in for the runtime host's IO helpers.
package org.mule.runtime.core.api.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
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
