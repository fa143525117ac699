package org.sample;
import com.garletia.mule.runtime.plugin.SimpleMulePlugin;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import java.nio.file.*;
public class SamplePlugin extends SimpleMulePlugin implements DeploymentServiceAware {
  private DeploymentService deploymentService;
  public void setDeploymentService(DeploymentService deploymentService) { this.deploymentService = deploymentService; }
  public void start() { write("started", getClass().getClassLoader().getName() + ' ' + (deploymentService != null)); }
  public void stop() { write("stopped", ""); }
  private void write(String name, String content) {
    try { Files.writeString(getWorkingDirectory().toPath().resolve(name), content); }
    catch (java.io.IOException e) { throw new RuntimeException(e); }
  }
}
