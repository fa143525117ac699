/*
 * Runs a preview of a data-mapping graph inside the runtime class loader supplied by the
 * configuration. It reflectively calls execute(InputStream, Object, Map) on a fresh helper
 * instance while the thread's context class loader is a Mule class loader built from the
 * configured class path. Each launch deletes the previous debug directory, creates a new temp one
 * and publishes it through system properties. The result, the failure and the directory are stored
 * as a PreviewExecutedEvent, which getPreviewExecutedEvent returns afterwards. The context class
 * loader is restored in finally, and the dom4j factory property is reset there to a fixed tooling
 * value.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.event.PreviewExecutedEvent;
import com.garletia.mule.datamapper.ui.graph.service.DataMapperExecutionConfiguration;
import com.garletia.mule.datamapper.ui.graph.service.GraphLauncher;
import com.garletia.mule.datamapper.ui.preview.PreviewResult;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.resources.IFile;
import org.mule.tooling.core.classloader.MuleClassLoader;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;

public class SingleGraphLauncher implements GraphLauncher {

  private static final String EXECUTE_METHOD_NAME = "execute";

  private static final String DATA_MAPPER_HELPER_CLASS =
      "com.garletia.mule.module.datamapper.api.DataMapperHelper";

  private PreviewExecutedEvent previewExecutedEvent;

  /**
   * The directory from the last launch, kept so the next launch can delete it; it is also handed
   * to the preview result.
   */
  private File debugDirectory;

  @Override
  public void launch(IFile graphUrl, DataMapperExecutionConfiguration configuration) {
    Object result = null;
    Throwable e = null;
    InputStream graphStream = null;

    // Saved so finally can restore it after the Mule class loader has been installed.
    ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
    if (debugDirectory != null) {
      FileUtils.deleteQuietly(debugDirectory);
    }
    System.setProperty("app_home", configuration.getAppsDirectory());
    // The name ends with the current milliseconds, so each launch normally gets a new directory.
    debugDirectory =
        new File(FileUtils.getTempDirectory(),
            new StringBuilder().append("preview -").append(System.currentTimeMillis()).toString());
    debugDirectory.deleteOnExit();

    debugDirectory.mkdir();
    MuleClassLoader muleClassLoader = null;
    try {
      URLClassLoader runtimeClassloader = configuration.getRuntimeClassloader();
      // Loaded without initialization; static setup runs only when newInstance is called.
      Class<?> dataMapperHelper =
          Class.forName(DATA_MAPPER_HELPER_CLASS, false, runtimeClassloader);
      Method executeMethod =
          dataMapperHelper.getMethod(EXECUTE_METHOD_NAME, InputStream.class, Object.class, Map.class);

      // Cleared so the runtime picks its own dom4j factory during the run; finally sets the
      // tooling factory back.
      System.clearProperty("org.dom4j.factory");
      graphStream = graphUrl.getLocationURI().toURL().openStream();
      Object payload = configuration.getPayload();
      URL[] classPath = configuration.getClassPath();
      muleClassLoader =
          MuleClassLoaderUtils.createMuleClassLoader(classPath, runtimeClassloader);
      // Set before invoke so that runtime code using the context class loader resolves classes
      // from the configured class path.
      Thread.currentThread().setContextClassLoader(muleClassLoader);
      String absolutePath = debugDirectory.getAbsolutePath();
      System.setProperty("datamapper.debugDirectory", absolutePath);
      System.setProperty("datamapper.debugMode", String.valueOf(true));

      result =
          executeMethod.invoke(dataMapperHelper.newInstance(), graphStream, payload,
              configuration.getInputArguments());
    } catch (Exception ex) {
      Activator.logWarning("Exception on preview", ex);
      // Method.invoke wraps failures in InvocationTargetException, so up to two levels of cause
      // are unwrapped. For an InvocationTargetException wrapping A, which wraps B, the stored
      // error is B.
      e = ex;
      if (e.getCause() != null) {
        e = e.getCause();
        if (e.getCause() != null) {
          e = e.getCause();
        }
      }
    } finally {
      System.setProperty("org.dom4j.factory",
          "org.mule.tooling.core.sax.SAXDocumentFactoryWithLocator");
      Thread.currentThread().setContextClassLoader(contextClassLoader);
      // The Mule class loader is disposed only when it was created; a failure before that point
      // leaves it null.
      if (muleClassLoader != null) {
        MuleClassLoaderUtils.dispose(muleClassLoader);
      }
      try {
        if (graphStream != null) {
          graphStream.close();
        }
      } catch (IOException ignored) {
      }
    }

    // Published on success and on failure: e is null on success, and result stays null on failure.
    setPreviewExecutedEvent(new PreviewExecutedEvent(new PreviewResult(debugDirectory, e, result)));
  }

  public PreviewExecutedEvent getPreviewExecutedEvent() {
    return previewExecutedEvent;
  }

  public void setPreviewExecutedEvent(PreviewExecutedEvent previewExecutedEvent) {
    this.previewExecutedEvent = previewExecutedEvent;
  }
}
