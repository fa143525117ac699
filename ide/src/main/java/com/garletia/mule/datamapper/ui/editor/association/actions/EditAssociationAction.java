/*
 * Opens the association dialog filled in with the selected mapping and applies changes to its name
 * and filter condition. Both changes go in as one compound command, so one undo reverts both. The
 * flow comes from open-flow events on the bus. The selection comes through listener methods this
 * class implements, which its constructor does not register on the bus.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.editor.association.AssociationEditorDialog;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.ChangeNameToMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.ChangeXPathConditionOfMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditAssociationAction extends Action implements
		IAssociationSelectionListener {

	private IDataMapperFlow flow;
	private final CommandStack commandStack;
	private IMetadataAssociation mapping;
	private final EventBus bus;
	

	/**
	 * No setEnabled call is made here, so the action keeps JFace's default enabled state until a
	 * selection callback changes it.
	 */
	public EditAssociationAction(final CommandStack stack, final EventBus bus) {
		super("Edit mapping",DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
		this.commandStack = stack;
		this.bus = bus;
		bus.registerListener(
				DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					@Override
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						setDataMapperFlow(flow);
					}
				});
	}

	public void run() {
		AssociationEditorDialog dialog = new AssociationEditorDialog(Display
				.getCurrent().getActiveShell(), true, getDataMapperFlow()
				.getInputMetadata().getFormat(),bus);
		dialog.setCaption("Edit Element Mapping Properties");
		// The old name and condition are captured before the dialog opens, so the commands carry
		// the values that undo restores.
		String oldName = mapping.getName();
		String oldCondition = mapping.getFilterCondition();

		dialog.setDataMapperFlow(getDataMapperFlow());
		dialog.setName(mapping.getName());
		dialog.setXpathExpression(mapping.getFilterCondition());
		dialog.setSourceNode(mapping.getInput());
		dialog.setTargetNode(mapping.getOutput());
		dialog.setMapping(mapping);

		int open = dialog.open();
		// Both commands are added on OK even when the name or condition is unchanged.
		if (open == Dialog.OK) {

			CompoundCommand cmd = new CompoundCommand("Edit Element Mapping");
			cmd.add(new ChangeNameToMetadataAssociationCommand(mapping, oldName,
					dialog.getName(),bus));
			cmd.add(new ChangeXPathConditionOfMetadataAssociationCommand(
					mapping, oldCondition, dialog.getXpathExpression(),bus));
			// One stack entry, so a single undo restores both the old name and the old condition.
			commandStack.execute(cmd);
		}
	}

	public IDataMapperFlow getDataMapperFlow() {
		return flow;
	}

	protected void setDataMapperFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	@Override
	public void onAssociationSelected(IMetadataAssociation mapping) {
		this.mapping = mapping;
		// Any selection enables the action; after an unselect the mapping field keeps the last
		// selection while the action is disabled.
		this.setEnabled(true);
	}

	@Override
	public void onAssociationUnselected(IMetadataAssociation mapping) {
		this.setEnabled(false);
	}

}
