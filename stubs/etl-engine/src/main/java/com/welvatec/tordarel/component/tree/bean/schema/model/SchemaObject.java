// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaObject {
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return null; }
  public java.lang.String getDefaultName() { return null; }
  public java.lang.String getName() { return null; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getParent() { return null; }
  public boolean hasChildren() { return false; }
  public java.lang.String toJavaTypeString() { return null; }
}
