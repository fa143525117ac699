package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.legacy.example.GreeterPlugin;
import com.garletia.mule.plugin.PluginCoreExtension;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DefaultPluginClassLoaderManager;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

/**
 * The plugins core extension as the container runs it: plugins found in the plugins folder (as
 * folders or zips) are built, configured from their descriptor, started and stopped; others see
 * only the classes a plugin exports.
 */
public class PluginsTestCase
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final DefaultPluginClassLoaderManager pluginClassLoaders = new DefaultPluginClassLoaderManager();
    private final List<ClassLoader> exposed = pluginClassLoaders.getPluginClassLoaders();
    private final List<DeploymentListener> deploymentListeners = new ArrayList<>();

    @After
    public void clear()
    {
        System.clearProperty(PluginCoreExtension.PLUGINS_DIR_PROPERTY);
        GreeterPlugin.EVENTS.clear();
    }

    static void writePlugin(File plugins, String name, String descriptor) throws Exception
    {
        File pluginFolder = new File(plugins, name);
        pluginFolder.mkdirs();
        Files.write(new File(pluginFolder, "mule-plugin.properties").toPath(), descriptor.getBytes(StandardCharsets.UTF_8));
    }

    private PluginCoreExtension extension(File plugins)
    {
        System.setProperty(PluginCoreExtension.PLUGINS_DIR_PROPERTY, plugins.getAbsolutePath());
        PluginCoreExtension extension = new PluginCoreExtension();
        extension.setPluginClassLoaderManager(pluginClassLoaders);
        extension.setDeploymentService(new DeploymentService()
        {
            public void addDeploymentListener(DeploymentListener listener)
            {
                deploymentListeners.add(listener);
            }

            public void removeDeploymentListener(DeploymentListener listener)
            {
                deploymentListeners.remove(listener);
            }

            public List<Application> getApplications()
            {
                return Collections.emptyList();
            }

            public Application findApplication(String appName)
            {
                return null;
            }
        });
        extension.setCoreExtensions(Collections.emptyList());
        return extension;
    }

    @Test
    public void pluginsFromTheFolderAndFromZipsAreConfiguredStartedAndStoppedAndOneWithoutAClassIsSkipped() throws Exception
    {
        File plugins = folder.newFolder("plugins");
        writePlugin(plugins, "greeter", "plugin.className=" + GreeterPlugin.class.getName() + "\n"
                                         + "plugin.exported=com.garletia.mule.legacy.example.,-com.garletia.mule.legacy.example.Hidden\n"
                                         + "greeting=good morning\n");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(plugins, "zipped.zip"))))
        {
            zip.putNextEntry(new ZipEntry("mule-plugin.properties"));
            zip.write(("plugin.className=" + GreeterPlugin.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        writePlugin(plugins, "off", "plugin.className=" + GreeterPlugin.class.getName() + "\nplugin.enabled=false\n");
        writePlugin(plugins, "broken", "greeting=no class named\n");

        PluginCoreExtension extension = extension(plugins);
        extension.initialise();
        extension.start();
        List<String> started = new ArrayList<>(GreeterPlugin.EVENTS);
        Collections.sort(started);
        assertEquals(Arrays.asList("initialise greeter", "initialise off", "initialise zipped", "start: good morning", "start: hello"), started);
        assertEquals(3, exposed.size());

        extension.stop();
        extension.dispose();
        assertEquals(2, Collections.frequency(GreeterPlugin.EVENTS, "stop"));
    }

    @Test
    public void aPluginExposesOnlyItsExportedClasses() throws Exception
    {
        File plugins = folder.newFolder("plugins");
        writePlugin(plugins, "greeter", "plugin.className=" + GreeterPlugin.class.getName() + "\n"
                                         + "plugin.exported=com.garletia.mule.legacy.example.,-com.garletia.mule.legacy.example.Hidden\n");
        PluginCoreExtension extension = extension(plugins);
        extension.initialise();
        ClassLoader seenByOthers = exposed.get(0);
        assertEquals(GreeterPlugin.class, seenByOthers.loadClass(GreeterPlugin.class.getName()));
        assertThrows(ClassNotFoundException.class, () -> seenByOthers.loadClass("com.garletia.mule.legacy.example.Hidden"));
        assertThrows(ClassNotFoundException.class, () -> seenByOthers.loadClass(PluginsTestCase.class.getName()));
        extension.dispose();
    }
}
