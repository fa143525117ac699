/*
 * Undoable step that swaps the input metadata of a mapping association: execute sets the new value
 * and undo sets the old one. The caller supplies the old value rather than it being read from the
 * association. Unlike the script commands, this fires no bus event.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;

public class ChangeMetadataAssociationInputCommand extends Command {

	private GraphMetadata newValue;
	
	private GraphMetadata oldValue;

	private IMetadataAssociation association;

	public ChangeMetadataAssociationInputCommand(final IMetadataAssociation metadataAssociation, GraphMetadata newValue , GraphMetadata oldValue) {
		this.association = metadataAssociation;
		this.newValue = newValue;
		this.oldValue = oldValue;
	}

	@Override
	public void execute() {
		association.setInput(newValue);
	}
	
	@Override
	public String getLabel() {
		return "Change the input of the mapping";
	}
	
	@Override
	public void undo() {
		association.setInput(oldValue);
	}

}
