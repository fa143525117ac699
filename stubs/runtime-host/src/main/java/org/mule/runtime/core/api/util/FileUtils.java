// Stand-in for the runtime host's file helpers.
package org.mule.runtime.core.api.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

public final class FileUtils {

  private FileUtils() {}

  public static File newFile(String pathName) {
    return new File(pathName).getAbsoluteFile();
  }

  /** The file system path of a resource found through the calling class's class loader. */
  public static String getResourcePath(String resourceName, Class<?> callingClass) throws FileNotFoundException {
    URL url = IOUtils.getResourceAsUrl(resourceName, callingClass);
    if (url == null) {
      throw new FileNotFoundException(resourceName);
    }
    try {
      return new File(url.toURI()).getAbsolutePath();
    } catch (URISyntaxException | IllegalArgumentException e) {
      return url.getPath();
    }
  }
}
