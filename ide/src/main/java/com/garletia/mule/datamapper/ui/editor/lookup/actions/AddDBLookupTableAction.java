/*
 * Toolbar action that opens a dialog for creating a database lookup table on a data mapper flow.
 * When built from a command stack and bus, it stays disabled until an ON_OPEN_DATAMAPPER_FLOW
 * event delivers a flow, which it stores before enabling itself. When built with a flow, it skips
 * the bus entirely. Each run asks NewDataBaseLookupPresenter's factory for a presenter over the
 * stored flow, command stack and bus, and shows it in a DataBaseLookupEditor dialog.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.lookup.DataBaseLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewDataBaseLookupPresenter;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddDBLookupTableAction extends Action {

    private IDataMapperFlow flow;
    private CommandStack commandStack;
	private final EventBus bus;

    public AddDBLookupTableAction(CommandStack commandStack, EventBus bus) {
        this.commandStack = commandStack;
		this.bus = bus;
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				// A later flow-open event overwrites the stored flow, and nothing in this class
				// disables the action again.
				setFlow(flow);
				setEnabled(true);
			}
		});
        setActionProperties();
        setEnabled(false);
    }

    /**
     * No listener is registered, so this instance keeps the given flow unless setFlow is called
     * and keeps the Action default enabled state.
     */
    public AddDBLookupTableAction(IDataMapperFlow flow, CommandStack commandStack, EventBus bus) {
        setFlow(flow);
        this.commandStack = commandStack;
		this.bus = bus;
        setActionProperties();
    }

    protected void setActionProperties() {
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        setText("Add DB Lookup Table");
        setToolTipText("Add DB Lookup Table");
    }

    public void run() {
        // The presenter comes from a static factory method rather than a constructor, and is
        // created anew on each run.
        NewDataBaseLookupPresenter createNewDBLookup = NewDataBaseLookupPresenter.createNewDBLookup(getFlow(), commandStack, bus);
        TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(DataBaseLookupEditor.class, createNewDBLookup, "Create DB Lookup", "Fill the properties to create a db lookup");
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
