/*
 * Undoable step that replaces the whole mapping script of an association. The old code is read
 * from the association's script at construction. Execute and undo hand the new or the old code to
 * the script analyzer's setScriptCode, and both fire a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class SetScriptCodeCommand extends Command {

	private String newMappingCode;
	
	private String oldMappingCode;

	private IMetadataAssociation association;
	
	private EventBus bus;

	public SetScriptCodeCommand(final IMetadataAssociation metadataAssociation, String newMappingCode, EventBus bus) {
		this.association = metadataAssociation;
		this.newMappingCode = newMappingCode;
		this.bus = bus;
		this.oldMappingCode = metadataAssociation.getScript().getCode();
	}

	public String getNewMappingCode() {
		return newMappingCode;
	}

	/**
	 * Execute reads this field when it runs, so a value set here after construction is the one
	 * applied; the saved old code does not change.
	 */
	public void setNewMappingCode(String newMappingCode) {
		this.newMappingCode = newMappingCode;
	}


	@Override
	public void execute() {
		association.getScriptAnalyzer().setScriptCode(newMappingCode);
		bus.fireEvent(new MappingCodeChangedEvent(association));
	}
	
	@Override
	public String getLabel() {
		return "Mapping code changed";
	}
	
	@Override
	public void undo() {
		association.getScriptAnalyzer().setScriptCode(oldMappingCode);
		bus.fireEvent(new MappingCodeChangedEvent(association));
	}

}
