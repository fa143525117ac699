// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef (the ETL engine and its designer GUI): called members only.
// A node holding a value of a Java type (its TypedObject); its children are the type's properties.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class TypedObjectRef extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  private TypedObject typedObject;
  public TypedObjectRef() { }
  public TypedObjectRef(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0, com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject p1) { super(p0); this.typedObject = p1; }
  public SchemaObject[] getChildren() { return typedObject == null ? null : typedObject.getChildren(); }
  public com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject getTypedObject() { return typedObject; }
  public void setTypedObject(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject p0) { this.typedObject = p0; }
  public java.lang.String toJavaTypeString() { return typedObject == null ? null : typedObject.getType(); }
}
