// Stand-in for the runtime host's container: finds the core extensions registered through
// META-INF/services/org.mule.runtime.container.api.MuleCoreExtension, initialises and starts them, and
// stops and disposes them (in reverse order) on shutdown.
package org.mule.runtime.module.boot.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.mule.runtime.container.api.MuleCoreExtension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleContainer {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleContainer.class);

  private final File muleHome;
  private final File muleBase;
  private final List<MuleCoreExtension> coreExtensions = new ArrayList<>();

  public MuleContainer(File muleHome, File muleBase) {
    this.muleHome = muleHome;
    this.muleBase = muleBase;
  }

  public synchronized void start() throws Exception {
    for (MuleCoreExtension coreExtension : ServiceLoader.load(MuleCoreExtension.class)) {
      coreExtensions.add(coreExtension);
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      coreExtension.initialise();
    }
    for (MuleCoreExtension coreExtension : coreExtensions) {
      LOGGER.info("Starting core extension '{}'", coreExtension.getName());
      coreExtension.start();
    }
    LOGGER.info("Mule container started (home {}, base {}), core extensions: {}", muleHome, muleBase,
                coreExtensions.stream().map(MuleCoreExtension::getName).toList());
  }

  public synchronized void stop() {
    for (int i = coreExtensions.size() - 1; i >= 0; i--) {
      try {
        coreExtensions.get(i).stop();
      } catch (Exception e) {
        LOGGER.warn("Error stopping core extension '{}'", coreExtensions.get(i).getName(), e);
      }
    }
    for (int i = coreExtensions.size() - 1; i >= 0; i--) {
      coreExtensions.get(i).dispose();
    }
    coreExtensions.clear();
    LOGGER.info("Mule container stopped");
  }

  public List<MuleCoreExtension> getCoreExtensions() {
    return coreExtensions;
  }
}
