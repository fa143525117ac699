// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaMap (the ETL engine and its designer GUI): called members only.
// A map node; its children are its key and its value.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaMap extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  private SchemaObject key;
  private SchemaObject value;
  public SchemaMap() { }
  public SchemaMap(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject parent) { super(parent); }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return key == null && value == null ? null : new SchemaObject[] { key, value }; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getKey() { return key; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getValue() { return value; }
  public void setKey(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject key) { this.key = key; }
  public void setKey(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef key) { this.key = key; }
  public void setValue(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject value) { this.value = value; }
  public void setValue(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef value) { this.value = value; }
}
