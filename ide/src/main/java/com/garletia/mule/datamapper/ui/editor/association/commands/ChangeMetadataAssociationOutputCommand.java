package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;

/**
 * Undoable step that swaps the output metadata of a mapping association: execute sets the new
 * value and undo sets the old one. The caller supplies the old value instead of the command
 * reading it from the association. No bus event is fired by either step.
 */
public class ChangeMetadataAssociationOutputCommand extends Command {

	private GraphMetadata newValue;
	
	private GraphMetadata oldValue;

	private IMetadataAssociation association;

	public ChangeMetadataAssociationOutputCommand(final IMetadataAssociation metadataAssociation, GraphMetadata newValue , GraphMetadata oldValue) {
		this.association = metadataAssociation;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	@Override
	public void execute() {
		association.setOutput(newValue);
	}
	
	@Override
	public String getLabel() {
		return "Change the output of the mapping";
	}
	
	@Override
	public void undo() {
		association.setOutput(oldValue);
	}

}
