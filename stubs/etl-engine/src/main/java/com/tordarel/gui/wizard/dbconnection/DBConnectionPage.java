// Stand-in for com.tordarel.gui.wizard.dbconnection.DBConnectionPage (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.wizard.dbconnection;

public class DBConnectionPage extends org.eclipse.jface.wizard.WizardPage {
  public DBConnectionPage(com.tordarel.gui.model.DBConnection p0, com.tordarel.gui.model.ETLGraph p1, boolean p2) { super("DBConnectionPage"); }
  public void createControl(org.eclipse.swt.widgets.Composite parent) { setControl(new org.eclipse.swt.widgets.Composite(parent, org.eclipse.swt.SWT.NONE)); }
  public java.lang.Object getConnectionProperties() { return null; }
  public java.lang.Object getEncryptPassword() { return null; }
  public boolean isConnectionInvalid() { return false; }
  public java.lang.Object setImageDescriptor(java.lang.Object p0) { return null; }
}
