package org.dummy;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Writes pluginStart.txt into its working directory when started.
 */
public class DummyAgentPlugin implements MulePlugin {

  /**
   * Protected so that DummyAgentPlugin2 can hand the same folder to its deployment listener.
   */
  protected File workingDirectory;

  public void setWorkingDirectory(File workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public boolean isDisabledOnEnvironment() {
    return false;
  }

  public void initialise() {}

  public void start() {
    try {
      // The content is the runtime class name, so a subclass writes its own name. The bytes use
      // the platform default charset.
      Files.write(new File(workingDirectory, "pluginStart.txt").toPath(), getClass().getName().getBytes());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public void stop() {}

  public void dispose() {}
}
