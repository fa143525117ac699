// Stand-in for the host test kit's controller of a runtime distribution started as an external
// process through its bin/mule script.
package org.mule.test.infrastructure.process;

public class MuleProcessController {

  private static final int DEFAULT_TIMEOUT = 60000;

  private final Controller controller;

  public MuleProcessController(String muleHome) {
    this(muleHome, DEFAULT_TIMEOUT);
  }

  public MuleProcessController(String muleHome, int timeout) {
    controller = buildController(muleHome, new ScriptController(muleHome, timeout));
  }

  public MuleProcessController(String muleHome, String locationSuffix) {
    this(muleHome + locationSuffix);
  }

  protected Controller buildController(String muleHome, AbstractOSController osSpecificController) {
    return new Controller(osSpecificController, muleHome);
  }

  protected Controller getController() {
    return controller;
  }

  public void start(String... args) {
    controller.start(args);
  }

  public int stop(String... args) {
    return controller.stop(args);
  }

  public void restart(String... args) {
    controller.restart(args);
  }

  public boolean isRunning() {
    return controller.status() == 0;
  }

  public int getProcessId() {
    return controller.getProcessId();
  }

  public void deploy(String path) {
    controller.deploy(path);
  }

  public void undeploy(String appName) {
    controller.undeploy(appName);
  }

  public void undeployAll() {
    controller.undeployAll();
  }

  public void redeploy(String appName) {
    controller.redeploy(appName);
  }

  public java.io.File getLog() {
    return controller.getLog();
  }

  public void installLicense(String path) {
    controller.installLicense(path);
  }

  public java.io.File getRuntimeInternalRepository() {
    return controller.getRuntimeInternalRepository();
  }

  public java.io.File getArtifactInternalRepository(String artifactName) {
    return controller.getArtifactInternalRepository(artifactName);
  }

  public boolean isDeployed(String appName) {
    return controller.isDeployed(appName);
  }

  public boolean isDomainDeployed(String domainName) {
    return controller.isDomainDeployed(domainName);
  }

  /** Runs the distribution's bin/mule script with start, stop, restart and status. */
  private static class ScriptController extends AbstractOSController {

    ScriptController(String muleHome, int timeout) {
      super(muleHome, timeout);
    }

    @Override
    public String getMuleBin() {
      return muleHome + "/bin/mule";
    }

    @Override
    public void start(String... args) {
      int exitCode = runSync("start", args);
      if (exitCode != 0) {
        throw new MuleControllerException("The mule instance couldn't be started. Exit code: " + exitCode);
      }
    }

    @Override
    public int stop(String... args) {
      return runSync("stop", args);
    }

    @Override
    public void restart(String... args) {
      runSync("restart", args);
    }

    @Override
    public int status(String... args) {
      return runSync("status", args);
    }

    @Override
    public int getProcessId() {
      throw new UnsupportedOperationException("The script controller does not track the process id");
    }
  }
}
