// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaCollection extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  public SchemaCollection() { }
  public SchemaCollection(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return null; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getItem() { return null; }
  public java.lang.Object setItem(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { return null; }
  public java.lang.Object setItem(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef p0) { return null; }
}
