// generated
// Stand-in for com.tordarel.gui.wizard.dbconnection.DBConnectionPage (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.wizard.dbconnection;

public class DBConnectionPage implements org.eclipse.jface.wizard.IWizardPage {
  public DBConnectionPage() { }
  public DBConnectionPage(com.tordarel.gui.model.DBConnection p0, com.tordarel.gui.model.ETLGraph p1, boolean p2) { }
  public java.lang.Object getConnectionProperties() { return null; }
  public java.lang.Object getEncryptPassword() { return null; }
  public boolean isConnectionInvalid() { return false; }
  public java.lang.Object setImageDescriptor(java.lang.Object p0) { return null; }
}
