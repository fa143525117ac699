// Stand-in for org.mule.tooling.metadata.utils.SchemaUtils (the IDE that hosts the data-mapping editor): called members only.
// The schemas are compiled together with XMLBeans; the answer is their global elements, or null when they do not compile.
package org.mule.tooling.metadata.utils;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class SchemaUtils {
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.io.InputStream[] p0, boolean p1) {
    try {
      XmlObject[] schemas = new XmlObject[p0.length];
      for (int i = 0; i < p0.length; i++) { schemas[i] = XmlObject.Factory.parse(p0[i], new XmlOptions().setLoadLineNumbers()); }
      return compile(schemas);
    } catch (Exception e) {
      return null;
    }
  }
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.net.URL[] p0, boolean p1) {
    try {
      XmlObject[] schemas = new XmlObject[p0.length];
      for (int i = 0; i < p0.length; i++) { schemas[i] = XmlObject.Factory.parse(p0[i], new XmlOptions().setLoadLineNumbers().setDocumentSourceName(p0[i].toString())); }
      return compile(schemas);
    } catch (Exception e) {
      return null;
    }
  }
  private static SchemaGlobalElement[] compile(XmlObject[] schemas) throws org.apache.xmlbeans.XmlException {
    return XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), new XmlOptions().setCompileNoUpaRule().setCompileDownloadUrls()).globalElements();
  }
}
