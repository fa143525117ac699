package org.sample;
import com.garletia.mule.runtime.plugin.SimpleMulePlugin;
import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;
import org.mule.runtime.module.repository.api.RepositoryService;
import org.mule.runtime.module.repository.api.RepositoryServiceAware;
import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;
import java.nio.file.*;
public class SamplePlugin extends SimpleMulePlugin implements DeploymentServiceAware, RepositoryServiceAware, ToolingServiceAware {
  private DeploymentService deploymentService;
  private RepositoryService repositoryService;
  private ToolingService toolingService;
  public void setDeploymentService(DeploymentService deploymentService) { this.deploymentService = deploymentService; }
  public void setRepositoryService(RepositoryService repositoryService) { this.repositoryService = repositoryService; }
  public void setToolingService(ToolingService toolingService) { this.toolingService = toolingService; }
  /**
   * The started file holds the plugin class loader's name (the text "null" for an unnamed loader),
   * then three true/false flags. Each flag is true only if that service was set before start.
   */
  public void start() { write("started", getClass().getClassLoader().getName() + ' ' + (deploymentService != null) + ' ' + (repositoryService != null) + ' ' + (toolingService != null)); }
  /**
   * An empty file, rewritten on every stop.
   */
  public void stop() { write("stopped", ""); }
  private void write(String name, String content) {
    // Files.writeString writes UTF-8 and replaces any existing content.
    try { Files.writeString(getWorkingDirectory().toPath().resolve(name), content); }
    catch (java.io.IOException e) { throw new RuntimeException(e); }
  }
}
