/*
 * Lets the user pick database metadata over a connection supplied at construction, in a
 * single-page wizard. The page is bound to the flow's graph, and once its controls exist it gets
 * the engine connection. performFinish stores the page's model, which callers read through
 * getMetadataModel; until then that getter returns null.
 */
package com.garletia.mule.datamapper.ui.editor.connection;

import com.tordarel.gui.model.DBConnection;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.wizard.metadata.db.DBMetadataSelectPage;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.DataMapperFlowImpl;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;

public class DBMetadataExtractorWizard extends Wizard implements INewWizard {

    private DBMetadataSelectPage generatorPage;
    
    private DBConnection dbConnection;
    
    private IDataMapperFlow flow;
    
    private GraphMetadata metadataModel;

    public DBMetadataExtractorWizard(IDataMapperFlow flow, DBConnection dbConnection) {
        this.flow = flow;
        this.dbConnection = dbConnection;
    }

    @Override
    public void addPages() {
        generatorPage = new DBMetadataSelectPage() {
            @Override
            public void createControl(Composite parent) {
                super.createControl(parent);
                // Runs after the page's controls exist, so the connection must already be non-null
                // when the page is shown.
                setConnection(DBMetadataExtractorWizard.this.getDbConnection().getEngineConnection());
            }
        };
        
        generatorPage.setImageDescriptor(null);
        // Like the connection wizard, this needs the flow to be a DataMapperFlowImpl.
        generatorPage.setGraph(((DataMapperFlowImpl)flow).getRelatedCloverGraph());
        addPage(generatorPage);
    }

    @Override
    public boolean performFinish() {
        // Captures the page's model at finish time; cancelling leaves the field untouched.
        setMetadataModel(generatorPage.getMetadataModel());
        return true;
    }

    @Override
    public void init(IWorkbench workbench, IStructuredSelection selection) {
    }

	public void setFlow(IDataMapperFlow flow) { this.flow = flow; }
	
	public IDataMapperFlow getFlow() { return flow; }
	
	public void setDbConnection(DBConnection dbConnection) { this.dbConnection = dbConnection; }
	
	public DBConnection getDbConnection() { return this.dbConnection; }

	public void setMetadataModel(GraphMetadata metadataModel) { this.metadataModel = metadataModel; }
	
	public GraphMetadata getMetadataModel() { return this.metadataModel; }
}
