/*
 * After the user confirms, removes each listed field that the current mapping's script does not
 * use, and shows an error dialog for each field that is used. All removals are collected into one
 * compound command and executed once, so a single undo restores them together. The current mapping
 * has to be supplied through the setter before run, and the input flag chooses whether fields are
 * checked as input or as output.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.RemoveTreeFieldsCommand;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Action to remove a metadata field
 * 
 *
 */
public class RemoveTreeMetadataFieldAction extends Action {

	private CommandStack stack;
	private List<FieldMetadata> fieldsToRemove;
	private EventBus bus;
	/**
	 * Not set by the constructor; run reads it for every listed field, so it must be set first.
	 */
	private IMetadataAssociation currentMapping;
	/**
	 * True checks the fields against the mapping's input side, false against its output side.
	 */
	private boolean input;

	/**
	 * Constructor
	 * 
	 * @param bus
	 * @param stack
	 * @param fieldToRemove
	 * @param input
	 */
	public RemoveTreeMetadataFieldAction(EventBus bus, CommandStack stack,
			List<FieldMetadata> fieldToRemove, boolean input) {
		super("Remove Field");//$NON-NLS-1$
		this.bus = bus;
		this.stack = stack;
		this.fieldsToRemove = fieldToRemove;
		this.input = input;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	/**
	 * remove the selected field
	 */
	@Override
	public void run() {
		// Created before the confirmation; if the user cancels, it is discarded unexecuted.
		CompoundCommand compoundCommand = new CompoundCommand();
		if (MessageDialog.openConfirm(Display.getCurrent().getActiveShell(),"Delete selected field","Are you sure you want to delete the selected field?")){
			for (FieldMetadata fieldMetadata : fieldsToRemove) {
				boolean isAssigned = input ? currentMapping.getScriptAnalyzer().isInputFieldUsed(fieldMetadata) : currentMapping.getScriptAnalyzer().isOutputFieldUsed(fieldMetadata);
				if(!isAssigned){
					Command removeFiled = new RemoveTreeFieldsCommand(fieldMetadata,bus);
					compoundCommand.add(removeFiled);
				} else {
					// A used field is only reported and skipped; the loop continues. With three
					// fields where the second is used, the result is one error dialog and a
					// compound of two removals.
					MessageDialog.openError(Display.getCurrent().getActiveShell(), "Can not remove field", new StringBuilder("Field '").append(fieldMetadata.getLabel()).append("' can not be removed as is being used.").toString());//$NON-NLS-1$ //$NON-NLS-2$
				}
			}
			// Runs once, after the loop, so removals happen only after every field has been
			// checked.
			stack.execute(compoundCommand);
		}

	}

	/**
	 * @param currentMapping the currentMapping to set
	 */
	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}

	/**
	 * @return the currentMapping
	 */
	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}
}
