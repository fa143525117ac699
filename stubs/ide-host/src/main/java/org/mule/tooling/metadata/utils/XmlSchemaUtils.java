// Stand-in for org.mule.tooling.metadata.utils.XmlSchemaUtils (the IDE that hosts the data-mapping editor): called members only.
// A schema is parsed with XMLBeans as a schema document.
package org.mule.tooling.metadata.utils;

public class XmlSchemaUtils {
  public static org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument parse(java.io.InputStream schema) throws org.apache.xmlbeans.XmlException, java.io.IOException {
    return org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument.Factory.parse(schema);
  }
  public static org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument parse(java.net.URL schema) throws org.apache.xmlbeans.XmlException, java.io.IOException {
    return org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument.Factory.parse(schema);
  }
}
