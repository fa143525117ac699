/*
 * Toolbar action that opens a dialog for creating a user-defined lookup table, whose fields are
 * edited in a UserDefinedLookupEditor. Built with only a command stack and bus, it starts disabled
 * and is enabled by an ON_OPEN_DATAMAPPER_FLOW event, which also hands it the flow. Built with a
 * flow, it registers nothing on the bus and keeps that flow unless setFlow is called. Each run
 * creates a NewUserDefinedLookupPresenter over the stored flow, command stack and bus and shows it
 * in a titled dialog.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.lookup.UserDefinedLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewUserDefinedLookupPresenter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddUserDefinedLookupTableAction extends Action {

    private IDataMapperFlow flow;
    private CommandStack commandStack;
	private final EventBus bus;

    public AddUserDefinedLookupTableAction(CommandStack commandStack, EventBus bus) {
        this.commandStack = commandStack;
		this.bus = bus;
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				// Each flow-open event replaces the stored flow; nothing in this class disables
				// the action afterwards.
				setFlow(flow);
				setEnabled(true);
			}
		});
        setActionProperties();
        setEnabled(false);
	}

    protected void setActionProperties() {
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        setText("Add User Defined Lookup Table");
        setToolTipText("Add User Defined Lookup Table");
    }

    /**
     * Without a bus listener the enabled state stays at the Action default.
     */
    public AddUserDefinedLookupTableAction(IDataMapperFlow flow, CommandStack commandStack, EventBus bus) {
        setFlow(flow);
        this.commandStack = commandStack;
		this.bus = bus;
        setActionProperties();
    }

    public void run() {
        // A new presenter and dialog are made on every run, using the flow stored at that moment.
        NewUserDefinedLookupPresenter createNewDBLookup = new NewUserDefinedLookupPresenter(getFlow(),commandStack,bus);
        TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(UserDefinedLookupEditor.class, createNewDBLookup, "Create User defined Lookup", "Fill the properties to create a user defined lookup");
        createEditorDialog.open();
    }

    /**
     * @param flow the flow to set
     */
    public void setFlow(IDataMapperFlow flow) {
        this.flow = flow;
    }

    /**
     * @return the flow
     */
    public IDataMapperFlow getFlow() {
        return flow;
    }
}
