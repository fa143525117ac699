// generated-own
package com.garletia.mule.datamapper.ui.editor.association.script;

public class FieldDefinition {
  public FieldDefinition() { }
  public FieldDefinition(java.lang.String p0, java.lang.String p1) { }
  public FieldDefinition(java.lang.String p0, java.lang.String p1, java.lang.String p2) { }
  public java.lang.String getDescription() { return null; }
  public com.tordarel.gui.model.primitive.ExString getLabel() { return null; }
  public java.lang.String getName() { return null; }
}
