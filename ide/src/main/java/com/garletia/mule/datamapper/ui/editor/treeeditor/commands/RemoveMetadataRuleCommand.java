package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.garletia.mule.datamapper.ui.editor.event.AddMetadataRuleEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataRuleEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable command that detaches a rule from a mapping and fires a remove-rule event. Undo re-adds
 * the same rule instance and fires an add-rule event, the reverse of AddMetadataRuleCommand.
 */
public class RemoveMetadataRuleCommand extends Command {

	private IMetadataRule rule;
	private IMetadataAssociation mapping;
	private final EventBus bus;

	public RemoveMetadataRuleCommand(IMetadataRule rule, IMetadataAssociation mapping, EventBus bus) {
		this.rule = rule;
		this.mapping = mapping;
		this.bus = bus;
	}
	

	public void execute() {
		mapping.removeRule(rule);
		bus.fireEvent(new RemoveMetadataRuleEvent(rule));
	}


	public void undo() {
		// Re-adding the original instance brings back its name, type and XPath without any stored
		// copy.
		mapping.addRule(rule);
		bus.fireEvent(new AddMetadataRuleEvent(rule));
	}

	@Override
	public String getLabel() {
		return "Remove : '" + rule.getName() + "' rule";
	}
	
}
