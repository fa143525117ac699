package com.garletia.mule.runtime.plugin.factory;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;

import org.apache.commons.io.FileUtils;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;

/**
 * Writes a plugin descriptor file for tests; only fields that were set are written, as members of
 * the mule-artifact.json the descriptor factory reads, named after the plugin folder.
 */
public class PluginDescriptorFileBuilder {
  private static final Gson GSON = new Gson();
  private String className;
  /**
   * Boxed so an unset value (null) can be told apart from false and left out of the file.
   */
  private Boolean enabled;
  private final File pluginFolder;
  private final Map<String, String> properties = new HashMap<>();
  private String exportedClassPackages;
  private String exportedResources;



  public PluginDescriptorFileBuilder(File pluginFolder) {
    this.pluginFolder = pluginFolder;
  }

  public PluginDescriptorFileBuilder forClass(String name) {
    this.className = name;
    return this;
  }

  public PluginDescriptorFileBuilder enabled(boolean value) {
    this.enabled = value;
    return this;
  }

  public PluginDescriptorFileBuilder withProperty(String name, String value) {
    this.properties.put(name, value);
    return this;
  }

  /**
   * Fixed keys come first; extra properties follow in HashMap iteration order, which is not
   * guaranteed; the name closes the object.
   */
  public File build() {
    File file = createEmptyDescriptorFile();
    StringBuilder stringBuilder = new StringBuilder("{\n");
    if (className != null) {
      stringBuilder.append(formatProperty("pluginClassName", className));
    }
    if (enabled != null) {
      stringBuilder.append(formatProperty("plugin.enabled", enabled));
    }
    if (exportedClassPackages != null) {
      stringBuilder.append(formatProperty("artifact.export.classPackages", exportedClassPackages));
    }
    if (exportedResources != null) {
      stringBuilder.append(formatProperty("artifact.export.resources", exportedResources));
    }
    for (String name : properties.keySet()) {
      stringBuilder.append(formatProperty(name, properties.get(name)));
    }
    stringBuilder.append(String.format("  \"name\": %s\n}\n", GSON.toJson(pluginFolder.getName())));

    try {
      // A failed write fails the calling test instead of returning a partial file.
      FileUtils.writeStringToFile(file, stringBuilder.toString());
    } catch (IOException e) {
      fail("Cannot create plugin descriptor: " + e.getMessage());
    }

    return file;
  }

  private File createEmptyDescriptorFile() {
    // The file always exists after this, even if nothing is later written into it.
    File file = new File(pluginFolder, ArtifactDescriptor.MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION);
    file.getParentFile().mkdirs();
    try {
      file.createNewFile();
    } catch (IOException e) {
      fail("Cannot create plugin descriptor: " + e.getMessage());
    }
    return file;
  }

  public static String formatProperty(String propertyName, Object propertyValue) {
    // Values go in as JSON, e.g. formatProperty("plugin.enabled", true) gives
    // "  \"plugin.enabled\": true,\n"; build() ends the object with the name.
    return String.format("  %s: %s,\n", GSON.toJson(propertyName), GSON.toJson(propertyValue));
  }
}
