// Stand-in for org.mule.tooling.properties.editor.EntityEditPartPropertiesEditor (the IDE that hosts the data-mapping
// editor): the generic properties page of a flow node: a table of the node's properties (name and value).
package org.mule.tooling.properties.editor;

public class EntityEditPartPropertiesEditor implements IPropertiesEditor<org.mule.tooling.messageflow.editpart.PatternEditPart> {
  private org.mule.tooling.messageflow.editpart.PatternEditPart element;
  private org.eclipse.swt.widgets.Table table;

  @Override
  public void setEditElement(org.mule.tooling.messageflow.editpart.PatternEditPart element) { this.element = element; }

  @Override
  public org.eclipse.swt.widgets.Control createControl(org.eclipse.swt.widgets.Composite parent) {
    table = new org.eclipse.swt.widgets.Table(parent, org.eclipse.swt.SWT.BORDER | org.eclipse.swt.SWT.FULL_SELECTION);
    table.setHeaderVisible(true);
    table.setLayoutData(new org.eclipse.swt.layout.GridData(org.eclipse.swt.layout.GridData.FILL_BOTH));
    new org.eclipse.swt.widgets.TableColumn(table, org.eclipse.swt.SWT.NONE).setText("Property");
    new org.eclipse.swt.widgets.TableColumn(table, org.eclipse.swt.SWT.NONE).setText("Value");
    return table;
  }

  @Override
  public void onOpen() {
    table.removeAll();
    Object entity = element == null ? null : element.getEntity();
    if (entity instanceof org.mule.tooling.model.messageflow.PatternNode && ((org.mule.tooling.model.messageflow.PatternNode) entity).getProperties() != null) {
      for (org.mule.tooling.model.messageflow.Property property : ((org.mule.tooling.model.messageflow.PatternNode) entity).getProperties().getProperties()) {
        new org.eclipse.swt.widgets.TableItem(table, org.eclipse.swt.SWT.NONE).setText(new String[] { property.getName(), String.valueOf(property.getValue()) });
      }
    }
    for (org.eclipse.swt.widgets.TableColumn column : table.getColumns()) { column.pack(); }
  }
}
