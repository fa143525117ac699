// Stand-in for com.tordarel.gui.model.FieldMetadata (the ETL engine's designer model): a field of a record's metadata,
// with its name, label, type, size and container type, its parent record (and parent field) and its child fields.
package com.tordarel.gui.model;

import com.tordarel.gui.model.primitive.ExString;

public class FieldMetadata extends com.tordarel.gui.model.ElementBase {
  private GraphMetadata parentMetadata;
  private FieldMetadata parentField;
  private final java.util.List<FieldMetadata> childFields = new java.util.ArrayList<>();
  private ExString name;
  private ExString label;
  private ExString type;
  private ExString size;
  private ExString containerType;

  public FieldMetadata() { }

  public FieldMetadata(GraphMetadata parentMetadata, FieldMetadata parentField) {
    this.parentMetadata = parentMetadata;
    this.parentField = parentField;
  }

  public java.util.List<FieldMetadata> getChildFields() { return childFields; }
  public ExString getContainerType() { return containerType; }
  public ExString getLabel() { return label; }
  public ExString getName() { return name; }
  public FieldMetadata getParentField() { return parentField; }

  /** The list this field stands in: its parent field's children, or its record's fields. */
  public java.util.List<FieldMetadata> getParentList() {
    return parentField != null ? parentField.getChildFields() : parentMetadata != null ? parentMetadata.getFields() : null;
  }

  public GraphMetadata getParentMetadata() { return parentMetadata; }
  public ExString getSize() { return size; }
  public ExString getType() { return type; }
  public void setContainerType(ExString containerType) { this.containerType = containerType; }
  public void setLabel(ExString label) { this.label = label; }
  public void setLabel(Object label) { this.label = label == null ? null : new ExString(label.toString()); }
  public void setName(ExString name) { this.name = name; }
  public void setParentField(FieldMetadata parentField) { this.parentField = parentField; }
  public void setParentMetadata(GraphMetadata parentMetadata) { this.parentMetadata = parentMetadata; }
  public void setSize(ExString size) { this.size = size; }
  public void setType(ExString type) { this.type = type; }

  @Override
  public String toString() {
    return String.valueOf(name);
  }
}
