package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditAssociationEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable change of a mapping's XPath filter condition: execute applies the new condition, undo
 * restores the caller-supplied old one, and both fire an edit event. The label quotes both values,
 * so a null condition appears as 'null' in the undo menu.
 */
public class ChangeXPathConditionOfMetadataAssociationCommand extends Command {

	private IMetadataAssociation mapping;
	private String newXPath;
	private String oldXPath;
	
	private EventBus bus;
	
	public ChangeXPathConditionOfMetadataAssociationCommand(IMetadataAssociation mapping,
	    String oldXPath, String newXPath, EventBus bus) {
		super();
		this.mapping = mapping;
		this.oldXPath = oldXPath;
		this.newXPath = newXPath;
		this.bus=bus;
	}

	@Override
	public void execute() {
		mapping.setFilterCondition(newXPath);
		bus.fireEvent(new EditAssociationEvent(mapping));
	}

	@Override
	public void undo() {
		mapping.setFilterCondition(oldXPath);
		bus.fireEvent(new EditAssociationEvent(mapping));
	}

	@Override
	public String getLabel() {
		return "Change mapping xpath condition from '" + oldXPath + "' to '" + newXPath + "'";
	}
}
