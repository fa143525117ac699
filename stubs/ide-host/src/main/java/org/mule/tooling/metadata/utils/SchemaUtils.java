// Stand-in for org.mule.tooling.metadata.utils.SchemaUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.utils;

public class SchemaUtils {
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.io.InputStream[] p0, boolean p1) { return null; }
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.net.URL[] p0, boolean p1) { return null; }
}
