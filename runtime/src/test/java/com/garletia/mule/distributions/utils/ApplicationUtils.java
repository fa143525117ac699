/*
 * Resolves test resources under /configs/, /apps/ and /sources/ on the classpath to filesystem
 * paths, and lays out applications on disk as a folder holding the chosen config copied as
 * mule-config.xml, optionally with dependency files. Other helpers copy libraries into the folders
 * MuleFoldersUtil reports for an application, inspect a Mule process log for a deployment failure
 * mentioning an app, and read an HTTP response body.
 */
package com.garletia.mule.distributions.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpResponse;
import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.runtime.module.deployment.impl.internal.builder.ApplicationFileBuilder;
import org.mule.test.infrastructure.process.MuleProcessController;

/**
 * Utils to create and work with applications.
 */
public class ApplicationUtils {

  public static final String CONFIGS_DIR = "/configs/";
  public static final String APPS_DIR = "/apps/";
  public static final String CLASSES_DIR = "/sources/";
  /**
   * (?s) lets . span line breaks, and the leading and trailing (.*) are needed because
   * String.matches must match the whole log.
   */
  public static final String APP_DISPOSED_LOG_REGEX_PREFIX = "(?s)(.*)Failed to deploy(.*) artifact(.*)";

  /**
   * The config is read from /configs/<name>.xml and the application folder is a sibling directory
   * called <name> next to it; the folder's absolute path is returned.
   */
  public static String getApplication(String name) {
    File config = getResourceAsFile(CONFIGS_DIR, name + ".xml");
    File directory = new File(config.getParent(), name);

    return create(name, config, directory);
  }

  public static String getApplication(String name, String... dependencies) {
    File config = getResourceAsFile(CONFIGS_DIR, name + ".xml");
    File directory = new File(config.getParent(), name);

    create(name, config, directory);

    // Each dependency path is copied into <application>/plugins/lib, and the first failing copy
    // stops the loop with a RuntimeException.
    File lib = new File(new File(directory, "plugins"), "lib");

    for (String dependency : dependencies) {
      try {
        FileUtils.copyFileToDirectory(new File(dependency), lib);
      } catch (IOException e) {
        throw new RuntimeException("Couldn't create application [" + name + "] with dependency [" + dependency + "]");
      }
    }

    return directory.getAbsolutePath();
  }

  public static String getFullApplication(String name) {
    return getResourceAsString(APPS_DIR, name);
  }

  public static ApplicationFileBuilder build(String config) {
    // Names the application after the part of the path starting at its last separator
    if (config.contains("/")) {
      // For "configs/app.xml" the last separator is at index 7, so the application name is
      // "/app.xml"; in both branches the full config string is passed to definedBy.
      return new ApplicationFileBuilder(config.substring(config.lastIndexOf("/"))).definedBy(config);
    }
    return new ApplicationFileBuilder(config).definedBy(config);
  }

  public static String getApplicationFile(String name) {
    return getResourceAsString(CONFIGS_DIR, name);
  }

  public static File getSourceFile(String name) {
    return getResourceAsFile(CLASSES_DIR, name);
  }

  private static String getResourceAsString(final String directory, String name) {
    return getResourceAsFile(directory, name).getAbsolutePath();
  }

  /**
   * Class.getResource returns null for a resource that is absent, so a wrong name fails here with
   * a NullPointerException.
   */
  private static File getResourceAsFile(final String directory, String name) {
    return new File(ApplicationUtils.class.getResource(directory + name).getPath());
  }

  /**
   * Creates the folder if needed and copies the config into it as mule-config.xml, replacing any
   * existing copy.
   */
  private static String create(String name, File config, File directory) {
    try {
      FileUtils.forceMkdir(directory);
      FileUtils.copyFile(config, new File(directory, "mule-config.xml"));
    } catch (IOException e) {
      throw new RuntimeException("Couldn't create application [" + name + "] with config [" + config + "]");
    }

    return directory.getAbsolutePath();
  }

  /**
   * Creates the shared libraries folder for the app, then copies each path into it; a failing copy
   * aborts the rest and leaves earlier copies in place.
   */
  public static void addPluginLibToApplication(final String appName, final String... libPaths) {
    try {
      final File pluginsLibDir = MuleFoldersUtil.getAppSharedLibsFolder(appName);
      FileUtils.forceMkdir(pluginsLibDir);

      for (String libPath : libPaths) {
        FileUtils.copyFileToDirectory(new File(libPath), pluginsLibDir);
      }
    } catch (IOException e) {
      throw new RuntimeException("Couldn't copy application's [" + appName + "] shared libraries");
    }
  }

  /**
   * Same steps as addPluginLibToApplication, but targets the application's lib folder.
   */
  public static void addLibToApplication(final String appName, final String... libPaths) {
    try {
      final File libsDir = MuleFoldersUtil.getAppLibFolder(appName);
      FileUtils.forceMkdir(libsDir);

      for (String libPath : libPaths) {
        FileUtils.copyFileToDirectory(new File(libPath), libsDir);
      }
    } catch (IOException e) {
      throw new RuntimeException("Couldn't copy application's [" + appName + "] libraries");
    }
  }

  /**
   * Any exception while reading the log counts as not disposed. The two patterns are checked
   * separately, so the failure message and the app name may appear anywhere in the log, not
   * necessarily together.
   */
  public static Boolean appWasDisposed(MuleProcessController muleController, String appName) {
    String fileContent;
    try {
      fileContent = FileUtils.readFileToString(muleController.getLog());
    } catch (Exception e) {
      return false;
    }
    return fileContent.matches(APP_DISPOSED_LOG_REGEX_PREFIX) && fileContent.matches("(?s)(.*)" + appName + "(.*)");
  }

  public static String getHttpBodyAsString(HttpResponse httpResponse) throws IOException {
    // Reads the whole entity stream and always decodes it as UTF-8, whatever charset the response
    // declares.
    return new String(httpResponse.getEntity().getContent().readAllBytes(), StandardCharsets.UTF_8);
  }
}
