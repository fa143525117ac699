// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectWriter (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.util;

public class SchemaObjectWriter {
  public static java.lang.String writeAsString(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) throws javax.xml.transform.TransformerException { return null; }
}
