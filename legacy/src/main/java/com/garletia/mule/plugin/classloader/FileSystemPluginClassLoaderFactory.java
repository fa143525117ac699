package com.garletia.mule.plugin.classloader;

import com.garletia.mule.plugin.factory.PluginDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Class loader over a plugin folder: its classes folder and the jars in its lib folder, with the
 * descriptor's loader overrides.
 */
public class FileSystemPluginClassLoaderFactory implements PluginClassLoaderFactory
{
    public static final String CLASSES_FOLDER = "classes";
    public static final String LIB_FOLDER = "lib";

    @Override
    public ClassLoader create(PluginDescriptor pluginDescriptor)
    {
        File root = pluginDescriptor.getRootFolder();
        List<URL> urls = new ArrayList<>();
        try
        {
            File classes = new File(root, CLASSES_FOLDER);
            // The classes folder is optional; without it only the jars are used.
            if (classes.isDirectory())
            {
                urls.add(classes.toURI().toURL());
            }
            // Only direct children of lib are taken, and the suffix match is case-sensitive, so
            // "a.JAR" is skipped. A missing lib folder gives null.
            File[] jars = new File(root, LIB_FOLDER).listFiles((dir, name) -> name.endsWith(".jar"));
            if (jars != null)
            {
                for (File jar : jars)
                {
                    urls.add(jar.toURI().toURL());
                }
            }
        }
        catch (MalformedURLException e)
        {
            throw new IllegalArgumentException("Invalid plugin folder " + root, e);
        }
        // The parent is this factory's own loader. The classes folder comes before the jars, and
        // jar order follows listFiles.
        return new PluginClassLoader(getClass().getClassLoader(), urls.toArray(new URL[0]), pluginDescriptor.getLoaderOverride());
    }
}
