// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class TypedObject extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  public TypedObject() { }
  public TypedObject(java.lang.String p0) { }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return null; }
  public java.lang.String getType() { return null; }
  public java.lang.Object setType(java.lang.String p0) { return null; }
}
