// generated
// Stand-in for com.tordarel.gui.wizard.metadata.db.DBMetadataSelectPage (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.wizard.metadata.db;

public class DBMetadataSelectPage implements org.eclipse.jface.wizard.IWizardPage {
  public java.lang.Object getMetadataModel() { return null; }
  public java.lang.Object setGraph(com.tordarel.gui.model.ETLGraph p0) { return null; }
  public java.lang.Object setImageDescriptor(java.lang.Object p0) { return null; }
}
