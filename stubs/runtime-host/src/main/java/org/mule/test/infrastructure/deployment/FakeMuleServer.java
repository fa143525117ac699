// Stand-in for the host test kit fake server.
package org.mule.test.infrastructure.deployment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Properties;

import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.boot.internal.MuleContainer;

/**
 * A container on its own Mule home (the {@code mule.home} system property points at it while it runs), started with
 * the given core extensions; server plugins are dropped in {@code server-plugins} and applications deployed by name.
 */
public class FakeMuleServer {

  private final File muleHome;
  private final File serverPluginsDir;
  private final MuleContainer container;
  private final String previousMuleHome;

  public FakeMuleServer(String muleHomePath, List<MuleCoreExtension> coreExtensions) {
    this.muleHome = new File(muleHomePath);
    this.serverPluginsDir = new File(muleHome, "server-plugins");
    serverPluginsDir.mkdirs();
    new File(muleHome, "apps").mkdirs();
    this.previousMuleHome = System.setProperty("mule.home", muleHome.getAbsolutePath());
    this.container = new MuleContainer(muleHome, muleHome, coreExtensions);
  }

  public void addZippedServerPlugin(File plugin) {
    try {
      Files.copy(plugin.toPath(), serverPluginsDir.toPath().resolve(plugin.getName()), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void start() throws Exception {
    container.start();
  }

  public void deploy(URL application, String appName) throws Exception {
    // Ignores the URL and deploys the .mule folder by name; the host's fake server deploys the
    // archive at the URL.
    container.getDeploymentService().deploy(appName, new Properties(), new File(muleHome, ".mule/" + appName));
  }

  public void stop() {
    container.stop();
    if (previousMuleHome == null) {
      System.clearProperty("mule.home");
    } else {
      System.setProperty("mule.home", previousMuleHome);
    }
  }

  public File getServerPluginsDir() {
    return serverPluginsDir;
  }
}
