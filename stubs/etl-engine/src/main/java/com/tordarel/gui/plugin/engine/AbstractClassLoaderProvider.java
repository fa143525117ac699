// Stand-in for com.tordarel.gui.plugin.engine.AbstractClassLoaderProvider (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.plugin.engine;

public class AbstractClassLoaderProvider {
  public ClassLoader getClassLoader() { return null; }
}
