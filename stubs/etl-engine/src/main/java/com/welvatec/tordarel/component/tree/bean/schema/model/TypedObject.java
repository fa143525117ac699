// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject (the ETL engine and its designer GUI): called members only.
// A Java type and, once its properties are known, their nodes (null before).
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class TypedObject extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  private java.lang.String type;
  private java.util.List<SchemaObject> children;
  public TypedObject() { }
  public TypedObject(java.lang.String type) { this.type = type; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return children == null ? null : children.toArray(new SchemaObject[0]); }
  public void addChild(SchemaObject child) { if (children == null) { children = new java.util.ArrayList<>(); } children.add(child); }
  public java.lang.String getType() { return type; }
  public void setType(java.lang.String type) { this.type = type; }
}
