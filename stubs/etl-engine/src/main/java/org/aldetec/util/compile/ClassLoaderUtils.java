// Stand-in for org.aldetec.util.compile.ClassLoaderUtils (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.compile;

public class ClassLoaderUtils {
  public static java.lang.ClassLoader createURLClassLoader(java.net.URL p0, java.lang.String p1) { return null; }
}
