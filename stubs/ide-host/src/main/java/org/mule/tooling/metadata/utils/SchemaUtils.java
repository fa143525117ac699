// Stand-in for org.mule.tooling.metadata.utils.SchemaUtils (the IDE that hosts the data-mapping editor): called members only.
// The schemas are compiled together with XMLBeans; the answer is their global elements, or null when they do not compile.
package org.mule.tooling.metadata.utils;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.XmlBeans;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

public class SchemaUtils {
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.io.InputStream[] schemaStreams, boolean p1) {
    try {
      XmlObject[] schemas = new XmlObject[schemaStreams.length];
      for (int i = 0; i < schemaStreams.length; i++) { schemas[i] = XmlObject.Factory.parse(schemaStreams[i], new XmlOptions().setLoadLineNumbers()); }
      return compile(schemas);
    } catch (Exception e) {
      return null;
    }
  }
  public static org.apache.xmlbeans.SchemaGlobalElement[] getGlobalElements(java.net.URL[] schemaUrls, boolean p1) {
    try {
      XmlObject[] schemas = new XmlObject[schemaUrls.length];
      for (int i = 0; i < schemaUrls.length; i++) { schemas[i] = XmlObject.Factory.parse(schemaUrls[i], new XmlOptions().setLoadLineNumbers().setDocumentSourceName(schemaUrls[i].toString())); }
      return compile(schemas);
    } catch (Exception e) {
      return null;
    }
  }
  private static SchemaGlobalElement[] compile(XmlObject[] schemas) throws org.apache.xmlbeans.XmlException {
    return XmlBeans.compileXsd(schemas, XmlBeans.getBuiltinTypeSystem(), new XmlOptions().setCompileNoUpaRule().setCompileDownloadUrls()).globalElements();
  }
}
