package com.garletia.mule.runtime.gw.logging;

import com.garletia.mule.runtime.gw.deployment.type.DeploymentTarget;

/**
 * Selects the class loader to use as context class loader while logging: the application class loader
 * on CloudHub, this class's own class loader otherwise.
 */
public class LoggingClassLoaderSelector {

  /**
   * Non-null only on CloudHub after initialise, and cleared again by dispose.
   */
  private static ClassLoader classLoader;
  private static boolean isCloudHub;

  public static ClassLoader getLoggingClassLoader() {
    // After dispose on CloudHub this yields null, because isCloudHub stays true.
    return isCloudHub ? classLoader : LoggingClassLoaderSelector.class.getClassLoader();
  }


  public static void initialise(ClassLoader appClassLoader) {
    isCloudHub = DeploymentTarget.isCloudHub();
    // The app class loader is kept only on CloudHub; elsewhere it is dropped.
    classLoader = DeploymentTarget.isCloudHub() ? appClassLoader : null;
  }

  /**
   * Leaves isCloudHub unchanged; only the stored class loader is released.
   */
  public static void dispose() {
    classLoader = null;
  }

}
