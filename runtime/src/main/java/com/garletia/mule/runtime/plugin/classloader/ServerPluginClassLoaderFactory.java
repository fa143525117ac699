package com.garletia.mule.runtime.plugin.classloader;

import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderFactory;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderLookupPolicy;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.exception.ArtifactClassloaderCreationException;

/**
 * Creates a plugin's class loader over its {@code classes} folder and the jars in its {@code lib} folder.
 */
public class ServerPluginClassLoaderFactory implements ArtifactClassLoaderFactory<ServerPluginDescriptor> {

  public static final String CLASSES_FOLDER = "classes";
  public static final String LIB_FOLDER = "lib";

  @Override
  public ArtifactClassLoader create(String artifactId, ServerPluginDescriptor descriptor, ClassLoader parent,
                                    ClassLoaderLookupPolicy lookupPolicy)
      throws ArtifactClassloaderCreationException {
    try {
      return new MuleArtifactClassLoader(artifactId, descriptor, getUrls(descriptor.getRootFolder()), parent, lookupPolicy);
    } catch (MalformedURLException e) {
      throw new ArtifactClassloaderCreationException("Cannot create class loader for " + artifactId, e);
    }
  }

  /**
   * Builds the class path: the classes folder first, then the lib jars. If both are missing the
   * result is an empty array.
   */
  private URL[] getUrls(File rootFolder) throws MalformedURLException {
    List<URL> urls = new ArrayList<>();
    File classes = new File(rootFolder, CLASSES_FOLDER);
    if (classes.isDirectory()) {
      urls.add(classes.toURI().toURL());
    }
    // listFiles returns null when lib is not a directory.
    File[] jars = new File(rootFolder, LIB_FOLDER).listFiles((dir, name) -> name.endsWith(".jar"));
    if (jars != null) {
      // listFiles gives no guaranteed order, so sorting keeps the jar order stable between runs.
      // For example, lib/b.jar and lib/a.jar give [classes/, lib/a.jar, lib/b.jar].
      Arrays.sort(jars);
      for (File jar : jars) {
        urls.add(jar.toURI().toURL());
      }
    }
    return urls.toArray(new URL[0]);
  }
}
