// Stand-in for com.tordarel.gui.wizard.metadata.db.DBMetadataSelectPage (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.wizard.metadata.db;

public abstract class DBMetadataSelectPage extends org.eclipse.jface.wizard.WizardPage {
  public DBMetadataSelectPage() { super("DBMetadataSelectPage"); }
  protected com.tordarel.gui.model.DBConnection.EngineConnection connection;
  public void createControl(org.eclipse.swt.widgets.Composite parent) { setControl(new org.eclipse.swt.widgets.Composite(parent, org.eclipse.swt.SWT.NONE)); }
  public com.tordarel.gui.model.GraphMetadata getMetadataModel() { return null; }
  public void setConnection(com.tordarel.gui.model.DBConnection.EngineConnection connection) { this.connection = connection; }
  public java.lang.Object setGraph(com.tordarel.gui.model.ETLGraph p0) { return null; }
  public java.lang.Object setImageDescriptor(java.lang.Object p0) { return null; }
}
