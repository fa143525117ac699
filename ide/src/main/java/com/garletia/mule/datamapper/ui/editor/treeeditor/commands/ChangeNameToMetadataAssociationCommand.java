package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditAssociationEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable rename of a mapping: execute sets the new name, undo restores the old one, and each
 * fires an edit event. The old name comes from the caller rather than from the mapping, so it must
 * be the current name for undo to restore it exactly.
 */
public class ChangeNameToMetadataAssociationCommand extends Command {

	private IMetadataAssociation mapping;
	private String newName;
	private String oldName;
	
	private EventBus bus;
	
	public ChangeNameToMetadataAssociationCommand(IMetadataAssociation mapping,
	    String oldName, String newName, EventBus bus) {
		super();
		this.mapping = mapping;
		this.oldName = oldName;
		this.newName = newName;
		this.bus=bus;
	}

	@Override
	public void execute() {
		mapping.setName(newName);
		bus.fireEvent(new EditAssociationEvent(mapping));
	}

	@Override
	public void undo() {
		mapping.setName(oldName);
		bus.fireEvent(new EditAssociationEvent(mapping));
	}
	
	@Override
	public String getLabel() {
		return "Change mapping name from '" + oldName + "' to '" + newName + "'";
	}
}
