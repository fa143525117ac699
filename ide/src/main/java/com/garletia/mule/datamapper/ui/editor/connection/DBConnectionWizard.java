/*
 * Lets the user create or edit a database connection through a single-page wizard. addPages builds
 * the page from the current connection and the flow's graph, so setDbConnection must be called
 * before the pages are added if an existing connection is to be edited. performFinish copies the
 * page's properties into that connection, or into a new one when none was set, and callers read
 * the result through getDbConnection.
 */
package com.garletia.mule.datamapper.ui.editor.connection;

import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.wizard.dbconnection.DBConnectionPage;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.DataMapperFlowImpl;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class DBConnectionWizard extends Wizard implements INewWizard {
	
    private DBConnectionPage connectionPage;

    private DBConnection dbConnection;
    
    private IDataMapperFlow flow;

    public DBConnectionWizard(IDataMapperFlow flow) {
        this.flow = flow;
    }

    
    @Override
    public void addPages() {
        // The cast requires the flow to be a DataMapperFlowImpl; any other implementation throws
        // ClassCastException here.
        connectionPage = new DBConnectionPage(dbConnection, ((DataMapperFlowImpl)flow).getRelatedCloverGraph(), true);
        connectionPage.setImageDescriptor(null);
        addPage(connectionPage);
    }

    @Override
    public boolean performFinish() {
        // An unvalidated connection does not block finishing; only Cancel in the dialog keeps the
        // wizard open.
        if (connectionPage.isConnectionInvalid()) {
            MessageBox alert = new MessageBox(this.getShell(), SWT.OK | SWT.CANCEL | SWT.ICON_WARNING);
            alert.setText("Warning");
            alert.setMessage("The specified connection failed to validate. Continue anyway?");
            int res = alert.open();
            if (res != SWT.OK) {
                return false;
            }
        }
        // With no connection supplied, a fresh one is built; otherwise the supplied object is
        // updated in place, so the caller's reference sees the new values.
        if (getDbConnection() == null) {
            setDbConnection(new DBConnection(null, connectionPage.getConnectionProperties(), connectionPage.getEncryptPassword()));
        } else {
            getDbConnection().setPropertiesFromProperties(connectionPage.getConnectionProperties());
            getDbConnection().setEncryptPassword(connectionPage.getEncryptPassword());
        }
        return true;
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

	public void setFlow(IDataMapperFlow flow) { this.flow = flow; }
	
	public IDataMapperFlow getFlow() { return flow; }
	
	public void setDbConnection(DBConnection dbConnection) { this.dbConnection = dbConnection; }
	
	public DBConnection getDbConnection() { return this.dbConnection; }
}
