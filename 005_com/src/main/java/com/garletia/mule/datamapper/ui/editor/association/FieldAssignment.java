// generated-own
package com.garletia.mule.datamapper.ui.editor.association;

public class FieldAssignment {
  public FieldAssignment() { }
  public FieldAssignment(com.tordarel.gui.model.FieldMetadata p0, com.garletia.mule.datamapper.ui.graph.OutputArgument p1, com.garletia.mule.datamapper.ui.graph.IMetadataAssociation p2) { }
  public FieldAssignment(com.tordarel.gui.model.FieldMetadata p0, com.tordarel.gui.model.FieldMetadata p1, com.garletia.mule.datamapper.ui.graph.IMetadataAssociation p2) { }
  public java.lang.Object getParentAssociation() { return null; }
  public com.tordarel.gui.model.ETLComponent getSource() { return null; }
  public com.tordarel.gui.model.ETLComponent getTarget() { return null; }
}
