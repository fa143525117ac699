// Stand-in for the host test kit's controller of a runtime distribution folder: hands start/stop
// to the OS controller and reads deployment state from the anchor files the runtime writes.
package org.mule.test.infrastructure.process;

import java.io.File;

public class Controller {

  protected final AbstractOSController osSpecificController;
  protected final String muleHome;
  protected final File serverPluginsDir;

  public Controller(AbstractOSController osSpecificController, String muleHome) {
    this.osSpecificController = osSpecificController;
    this.muleHome = muleHome;
    this.serverPluginsDir = new File(muleHome, "server-plugins");
  }

  public void start(String... args) {
    osSpecificController.start(args);
  }

  public int stop(String... args) {
    return osSpecificController.stop(args);
  }

  public void restart(String... args) {
    osSpecificController.restart(args);
  }

  public int status(String... args) {
    return osSpecificController.status(args);
  }

  protected boolean isDeployed(String appName) {
    return new File(muleHome, "apps/" + appName + "-anchor.txt").exists();
  }

  protected boolean isDomainDeployed(String domainName) {
    return new File(muleHome, "domains/" + domainName + "-anchor.txt").exists();
  }
}
