// generated-own
package com.garletia.mule.datamapper.ui.editor.association.listeners;

public class RefreshTreeAssociationListener implements com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener {
  public RefreshTreeAssociationListener() { }
  public RefreshTreeAssociationListener(com.garletia.mule.datamapper.ui.widget.ResourceTreeViewer p0) { }
}
