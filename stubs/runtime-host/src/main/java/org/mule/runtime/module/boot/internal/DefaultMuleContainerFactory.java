// Stand-in for the runtime host's container factory: resolves the home and base folders from the named
// system properties and creates the plain stand-in container.
package org.mule.runtime.module.boot.internal;

import java.io.File;

import org.apache.commons.cli.CommandLine;

public class DefaultMuleContainerFactory implements MuleContainerFactory {

  private final String muleHomeDirectoryPropertyName;
  private final String muleBaseDirectoryPropertyName;

  public DefaultMuleContainerFactory(String muleHomeDirectoryPropertyName, String muleBaseDirectoryPropertyName) {
    this.muleHomeDirectoryPropertyName = muleHomeDirectoryPropertyName;
    this.muleBaseDirectoryPropertyName = muleBaseDirectoryPropertyName;
  }

  @Override
  public MuleContainer create(CommandLine commandLine) {
    File home = new File(System.getProperty(muleHomeDirectoryPropertyName, "."));
    File base = new File(System.getProperty(muleBaseDirectoryPropertyName, home.getPath()));
    return new MuleContainer(home, base);
  }
}
