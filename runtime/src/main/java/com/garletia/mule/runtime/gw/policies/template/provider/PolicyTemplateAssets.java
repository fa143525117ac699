/*
 * Groups the file locations of one policy template: the downloaded JAR, an optional YAML file and
 * the folder the JAR is unzipped into. Only delete touches the disk.
 */
package com.garletia.mule.runtime.gw.policies.template.provider;

import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;

/**
 * JAR and YAML files of a policy template, along with the folder the JAR is extracted to.
 */
public class PolicyTemplateAssets {

  private static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(PolicyTemplateAssets.class);

  private final String templateName;
  private final File templateJarFile;
  private final File templateYamlFile;
  private final File templateExtractedJarFolder;

  public PolicyTemplateAssets(String templateName, File templateJarFile, File templateExtractedJarFolder) {
    // Leaves the YAML file null, which delete tolerates by skipping it.
    this(templateName, templateJarFile, null, templateExtractedJarFolder);
  }

  public PolicyTemplateAssets(String templateName, File templateJarFile, File templateYamlFile,
                              File templateExtractedJarFolder) {
    this.templateName = templateName;
    this.templateJarFile = templateJarFile;
    this.templateYamlFile = templateYamlFile;
    this.templateExtractedJarFolder = templateExtractedJarFolder;
  }

  public String getTemplateName() {
    return templateName;
  }

  public File getTemplateJarFile() {
    return templateJarFile;
  }

  public File getTemplateYamlFile() {
    return templateYamlFile;
  }

  public File getTemplateExtractedJarFolder() {
    return templateExtractedJarFolder;
  }

  /**
   * The JAR and YAML removals ignore the boolean result of File.delete; only an IOException from
   * removing the extracted folder is caught, and it is logged as a warning instead of being
   * thrown, so callers never see a failed cleanup.
   */
  public void delete() {
    try {
      templateJarFile.delete();
      if (templateYamlFile != null) {
        templateYamlFile.delete();
      }
      FileUtils.deleteDirectory(templateExtractedJarFolder);
      LOGGER.debug("Policy template {} was deleted successfully", templateName);
    } catch (IOException e) {
      LOGGER.warn("Unexpected error trying to delete folder {}", templateExtractedJarFolder, e);
    }
  }
}
