// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectReader (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.util;

public class SchemaObjectReader {
  public static com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject readFromString(java.lang.String p0) throws org.xml.sax.SAXException { return null; }
}
