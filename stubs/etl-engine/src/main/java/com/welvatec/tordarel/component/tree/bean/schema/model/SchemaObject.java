// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject (the ETL engine and its designer GUI): called members only.
// A node of a Java object's structure: a typed value (TypedObjectRef), a collection or a map; a property of a bean is a
// node with the property's name under the bean's node.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaObject {
  private SchemaObject parent;
  private String name;
  public SchemaObject() { }
  SchemaObject(SchemaObject parent) { this.parent = parent; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return null; }
  /** The name of a node that has none of its own: what it is in its parent (item, key, value), else its kind. */
  public java.lang.String getDefaultName() {
    if (parent instanceof SchemaCollection) { return "item"; }
    if (parent instanceof SchemaMap) { return ((SchemaMap) parent).getKey() == this ? "key" : "value"; }
    return this instanceof SchemaCollection ? "collection" : this instanceof SchemaMap ? "map" : "object";
  }
  public java.lang.String getName() { return name; }
  public void setName(java.lang.String name) { this.name = name; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getParent() { return parent; }
  public boolean hasChildren() { SchemaObject[] children = getChildren(); return children != null && children.length > 0; }
  public java.lang.String toJavaTypeString() { return null; }
}
