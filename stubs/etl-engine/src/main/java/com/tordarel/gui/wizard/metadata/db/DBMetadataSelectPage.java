// generated
// Stand-in for com.tordarel.gui.wizard.metadata.db.DBMetadataSelectPage (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.wizard.metadata.db;

public abstract class DBMetadataSelectPage extends org.eclipse.jface.wizard.WizardPage {
  public DBMetadataSelectPage() { super("DBMetadataSelectPage"); }
  public com.tordarel.gui.model.GraphMetadata getMetadataModel() { return null; }
  public java.lang.Object setGraph(com.tordarel.gui.model.ETLGraph p0) { return null; }
  public java.lang.Object setImageDescriptor(java.lang.Object p0) { return null; }
}
