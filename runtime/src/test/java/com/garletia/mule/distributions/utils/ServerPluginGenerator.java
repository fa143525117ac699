/*
 * Stages a server plugin folder and packs it as <pluginName>.jar, optionally writing a
 * mule-plugin.properties file that holds one plugin.className entry.
 */
package com.garletia.mule.distributions.utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class ServerPluginGenerator extends AbstractArtifactGenerator<ServerPluginGenerator> {

  public ServerPluginGenerator(String pluginName, File temporaryFolder) {
    super(pluginName, temporaryFolder);
  }

  public ServerPluginGenerator withPluginClassName(String pluginClassName) {
    // For "org.example.Plugin" the file contains plugin.className=org.example.Plugin. A later call
    // overwrites the file.
    String descriptorContents = String.format("plugin.className=%s", pluginClassName);
    try {
      FileUtils.write(new File(artifactFolder, "mule-plugin.properties"), descriptorContents);
      return this;
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public File generateJarFile() {
    return generatePackedFile(".jar");
  }

  public String getPluginName() {
    return artifactName;
  }
}
