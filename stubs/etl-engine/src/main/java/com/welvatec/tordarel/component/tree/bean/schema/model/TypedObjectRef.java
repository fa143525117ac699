// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef (the ETL engine and its designer GUI): called members only.
// A node holding a value of a Java type (its TypedObject); its children are the type's properties.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class TypedObjectRef extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  private TypedObject typedObject;
  public TypedObjectRef() { }
  public TypedObjectRef(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject parent, com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject typedObject) { super(parent); this.typedObject = typedObject; }
  public SchemaObject[] getChildren() { return typedObject == null ? null : typedObject.getChildren(); }
  public com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject getTypedObject() { return typedObject; }
  public void setTypedObject(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject typedObject) { this.typedObject = typedObject; }
  public java.lang.String toJavaTypeString() { return typedObject == null ? null : typedObject.getType(); }
}
