// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class TypedObjectRef extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  public TypedObjectRef() { }
  public TypedObjectRef(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0, com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject p1) { }
  public com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject getTypedObject() { return null; }
  public java.lang.Object setTypedObject(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject p0) { return null; }
  public java.lang.String toJavaTypeString() { return null; }
}
