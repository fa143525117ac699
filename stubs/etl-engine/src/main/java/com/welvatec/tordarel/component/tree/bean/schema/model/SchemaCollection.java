// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaCollection (the ETL engine and its designer GUI): called members only.
// A collection (or array) node; its one child is its item.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaCollection extends com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject {
  private SchemaObject item;
  public SchemaCollection() { }
  public SchemaCollection(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject parent) { super(parent); }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject[] getChildren() { return item == null ? null : new SchemaObject[] { item }; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getItem() { return item; }
  public void setItem(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject item) { this.item = item; }
  public void setItem(com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef item) { this.item = item; }
}
