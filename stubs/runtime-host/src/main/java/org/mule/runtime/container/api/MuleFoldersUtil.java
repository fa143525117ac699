// Stand-in for the runtime host's container folder layout (mule.home).
package org.mule.runtime.container.api;

import java.io.File;
import java.nio.file.Path;

public final class MuleFoldersUtil {
  private MuleFoldersUtil() {}

  public static Path getMuleHomeFolderPath() {
    String home = System.getProperty("mule.home");
    return Path.of(home == null ? "." : home);
  }

  public static Path getServerPluginsFolderPath() {
    return getMuleHomeFolderPath().resolve("server-plugins");
  }

  public static File getAppsFolder() {
    return new File(getMuleHomeFolder(), "apps");
  }

  /** An application's libraries: apps/<app>/lib. */
  public static File getAppLibFolder(String appName) {
    return new File(new File(getAppsFolder(), appName), "lib");
  }

  /** Libraries an application shares with its plugins: apps/<app>/lib/shared. */
  public static File getAppSharedLibsFolder(String appName) {
    return new File(getAppLibFolder(appName), "shared");
  }

  public static File getMuleHomeFolder() {
    return getMuleHomeFolderPath().toFile();
  }

  /** The container's working folder, mule.home/.mule. */
  public static File getExecutionFolder() {
    return new File(getMuleHomeFolder(), ".mule");
  }

  /** The working folder of this server's base, mule.base/.mule (mule.home when no base is set), where the cluster ticket lives. */
  public static Path getExecutionFolderPath() {
    String base = System.getProperty("mule.base");
    return (base == null ? getMuleHomeFolderPath() : Path.of(base)).resolve(".mule");
  }
}
