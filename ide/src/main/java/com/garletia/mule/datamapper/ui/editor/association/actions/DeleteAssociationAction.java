/*
 * Removes the selected mapping from the open flow through an undoable command. The flow comes from
 * open-flow events on the bus. The selection arrives through the listener methods this class
 * implements, but the constructor registers only the open-flow listener. The action therefore
 * stays disabled until some caller delivers onAssociationSelected.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class DeleteAssociationAction extends Action implements
		IAssociationSelectionListener {

	public static final String REMOVE_MAPPING = "Remove mapping";
	/**
	 * Holds the last mapping passed to onAssociationSelected; an unselect does not clear it.
	 */
	private IMetadataAssociation mapping;
	private CommandStack stack;
	private IDataMapperFlow dataMapperFlow;
	private final EventBus bus;

	public DeleteAssociationAction(CommandStack stack, EventBus bus) {
		this.stack = stack;
		this.bus = bus;
		// init runs before the listener is registered and leaves the action disabled.
		this.init();

		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						setDataMapperFlow(flow);
					}
				});
	}

	protected void init() {
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		setText(REMOVE_MAPPING);
		setEnabled(false);
	}

	public void run() {
		IMetadataAssociation selectedAssociation = this.mapping;
		// Removes the association stored by the most recent selection callback from the current
		// flow.
		stack.execute(new RemoveMetadataAssociationCommand(
				getDataMapperFlow(), selectedAssociation, bus));
	}

	@Override
	public void onAssociationSelected(IMetadataAssociation mapping) {
		this.mapping = mapping;
		this.setEnabled(true);
	}

	@Override
	public void onAssociationUnselected(IMetadataAssociation mapping) {
		// Unselecting only disables the action; the stored mapping stays until the next selection
		// replaces it.
		this.setEnabled(false);
	}

	protected void setDataMapperFlow(IDataMapperFlow dataMapperFlow) {
		this.dataMapperFlow = dataMapperFlow;
	}

	public IDataMapperFlow getDataMapperFlow() {
		return dataMapperFlow;
	}

}
