// generated-own
package com.garletia.mule.datamapper.ui.editor.association.listeners;

public class TreeAssociationDragSource implements org.eclipse.swt.dnd.DragSourceListener {
  public TreeAssociationDragSource() { }
  public TreeAssociationDragSource(com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer p0) { }
}
