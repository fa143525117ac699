// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaMap extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  public SchemaMap() { }
  public SchemaMap(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getKey() { return null; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getValue() { return null; }
  public java.lang.Object setKey(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { return null; }
  public java.lang.Object setKey(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef p0) { return null; }
  public java.lang.Object setValue(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { return null; }
  public java.lang.Object setValue(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef p0) { return null; }
}
