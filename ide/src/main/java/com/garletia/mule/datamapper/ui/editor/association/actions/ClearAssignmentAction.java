/*
 * Clears the assignments of the fields or output arguments selected in a tree viewer for the
 * current association. The association is tracked from bus selection events, and the action is
 * enabled only while one is set. run turns each usable selected node into a clear command and
 * executes them as one compound command, so a single undo restores all of them.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.association.ITreeViewerProvider;
import com.garletia.mule.datamapper.ui.editor.association.commands.ClearArgumentAssignmentCommand;
import com.garletia.mule.datamapper.ui.editor.association.commands.ClearAssignmentCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Action that clears the assignment of the selected fields or arguments of
 * the current mapping.
 */
public class ClearAssignmentAction extends Action {

	public static final String CLEAR_FIELD_S_ASSIGNMENT_MESSAGE = "Clear field/s assignment";
	/**
	 * The provider is asked for the viewer on every run instead of holding a viewer, so a viewer
	 * created or replaced later is still used.
	 */
	private ITreeViewerProvider treeViewerProvider;
	private final CommandStack stack;
	private final EventBus bus;
	/**
	 * Set by selection events and reset to null by an unselect event; passed to every clear
	 * command.
	 */
	private IMetadataAssociation association;

	public ClearAssignmentAction(ITreeViewerProvider treeViewerProvider,
			CommandStack stack,EventBus bus) {
		this.treeViewerProvider = treeViewerProvider;
		this.stack = stack;
		this.bus = bus;
		// Starts disabled, because no association is selected until the first selection event.
		setEnabled(false);
		setImageDescriptor(DataMapperImages.get().getImageDescriptor(
				"icons/clear-16x16.gif"));
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
			
			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				setAssociation(null);
			}
			
			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				setAssociation(mapping);
			}
		});
		setText(CLEAR_FIELD_S_ASSIGNMENT_MESSAGE);
		setToolTipText(CLEAR_FIELD_S_ASSIGNMENT_MESSAGE);
	}
	
	@Override
	public void run() {
		// Before a viewer exists there is nothing to clear, so run returns quietly.
		if (getTree() == null) {
			return;
		}
		// The viewer's selection is cast to StructuredSelection, and each element is then cast to
		// TreeNode.
		final StructuredSelection selection = (StructuredSelection) getTree()
				.getSelection();
		final CompoundCommand compoundCommand = new CompoundCommand("Clear Fields");
		if (!selection.isEmpty()) {
			for (Object object : selection.toArray()) {
				TreeNode node = (TreeNode) object;
				Object value = node.getValue();
				// Nodes whose value is neither FieldMetadata nor OutputArgument are skipped:
				// selecting two fields and one other node yields a compound of two commands.
				if (value instanceof FieldMetadata) {
					compoundCommand.add(new ClearAssignmentCommand(
							(FieldMetadata) value, getAssociation(),bus));
				} else if (value instanceof OutputArgument) {
					compoundCommand.add(new ClearArgumentAssignmentCommand(
							(OutputArgument) value, getAssociation(),bus));
				}
			}
			// The stack receives the compound only when at least one selected node produced a
			// command.
			if (!compoundCommand.getCommands().isEmpty()) {
				stack.execute(compoundCommand);
			}
		}
	}

	
	public TreeViewer getTree() {
		return treeViewerProvider.getTreeViewer();
	}

	public void setAssociation(IMetadataAssociation association) {
		this.association = association;
		// The enabled state follows the association: set means enabled, null means disabled.
		setEnabled(this.association!=null);
	}

	public IMetadataAssociation getAssociation() {
		return association;
	}

}
