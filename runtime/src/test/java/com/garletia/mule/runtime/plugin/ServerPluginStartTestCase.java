package com.garletia.mule.runtime.plugin;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.garletia.mule.runtime.plugin.integration.ServerPluginFileBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.runtime.module.boot.internal.MuleContainer;

/**
 * The container start launches ServerPluginCoreExtension (registered in META-INF/services), which loads a plugin jar
 * from mule.plugins.dir with its own class loader, injects the deployment, repository and tooling services, and starts
 * and stops it with the container.
 */
class ServerPluginStartTestCase {

  @TempDir
  Path temp;

  @Test
  @RestoreSystemProperties
  void startsAndStopsPluginJarWithTheContainer() throws Exception {
    Path pluginsDir = Files.createDirectory(temp.resolve("plugins"));
    // Set before the container starts, since the plugins folder is taken from this property; the
    // annotation restores it after the test.
    System.setProperty("mule.plugins.dir", pluginsDir.toString());
    Path pluginZip = new ServerPluginFileBuilder("sample").withPluginClassName("org.sample.SamplePlugin")
        .usingLibraries(compilePluginJar()).getArtifactFile();
    // Only the zip is copied in; the plugin's files end up in the sample-1.0.0-mule-server-plugin
    // folder checked below.
    Files.copy(pluginZip, pluginsDir.resolve(pluginZip.getFileName()));

    MuleContainer container = new MuleContainer(temp.toFile(), temp.toFile());
    container.start();
    File pluginFolder = pluginsDir.resolve("sample-1.0.0-mule-server-plugin").toFile();
    Path started = pluginFolder.toPath().resolve("started");
    // The started file is the only evidence that the plugin's start ran.
    assertTrue(Files.exists(started), "plugin was not started");
    // Loaded by its own class loader (named after the plugin id), with the deployment, repository and tooling services
    assertEquals("plugin/sample true true true", Files.readString(started));

    container.stop();
    assertThat(Files.exists(pluginFolder.toPath().resolve("stopped")), is(true));
  }

  @Test
  @RestoreSystemProperties
  void brokenPluginsDoNotKeepOthersFromStarting() throws Exception {
    Path pluginsDir = Files.createDirectory(temp.resolve("plugins"));
    System.setProperty("mule.plugins.dir", pluginsDir.toString());
    // A folder with no descriptor and a plugin naming a missing class must both be skipped without
    // stopping the container start.
    Files.createDirectory(pluginsDir.resolve("no-descriptor"));
    Path missingClass = new ServerPluginFileBuilder("missing").withPluginClassName("org.sample.NoSuchPlugin").getArtifactFile();
    Files.copy(missingClass, pluginsDir.resolve(missingClass.getFileName()));
    Path pluginZip = new ServerPluginFileBuilder("sample").withPluginClassName("org.sample.SamplePlugin")
        .usingLibraries(compilePluginJar()).getArtifactFile();
    Files.copy(pluginZip, pluginsDir.resolve(pluginZip.getFileName()));

    MuleContainer container = new MuleContainer(temp.toFile(), temp.toFile());
    container.start();
    // Stopped in finally so a failed assertion does not leave the container running.
    try {
      assertTrue(Files.exists(pluginsDir.resolve("sample-1.0.0-mule-server-plugin").resolve("started")));
    } finally {
      container.stop();
    }
  }

  private Path compilePluginJar() throws Exception {
    Path source = Path.of(getClass().getResource("/example/sample-plugin/org/sample/SamplePlugin.java").toURI());
    Path classes = Files.createDirectories(temp.resolve("classes"));
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // Compiled against the test's own class path so the plugin source resolves the runtime types;
    // null streams mean the compiler's defaults, and 0 means success.
    int result = compiler.run(null, null, null, "-d", classes.toString(), "-cp", System.getProperty("java.class.path"),
                              source.toString());
    assertEquals(0, result, "plugin source does not compile");
    Path jar = temp.resolve("sample-plugin.jar");
    try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
      // Only SamplePlugin.class is packed, so the source must compile to that one class; entry
      // names mirror the package path.
      for (Path each : List.of(classes.resolve("org/sample/SamplePlugin.class"))) {
        out.putNextEntry(new JarEntry(classes.relativize(each).toString()));
        out.write(Files.readAllBytes(each));
        out.closeEntry();
      }
    }
    return jar;
  }
}
