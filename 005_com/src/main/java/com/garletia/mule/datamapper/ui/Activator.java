// generated-own
package com.garletia.mule.datamapper.ui;

public class Activator {
  public static org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager getDefault() { return null; }
  public static java.lang.Object logError(java.lang.String p0, com.tordarel.gui.model.MetadataException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.io.IOException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.io.UnsupportedEncodingException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.lang.Exception p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.lang.RuntimeException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, java.net.MalformedURLException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, org.aldetec.exception.ComponentNotReadyException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, org.eclipse.core.runtime.CoreException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, org.eclipse.jdt.core.JavaModelException p1) { return null; }
  public static java.lang.Object logError(java.lang.String p0, org.xml.sax.SAXException p1) { return null; }
  public static java.lang.Object logWarning(java.lang.String p0, java.lang.Exception p1) { return null; }
}
