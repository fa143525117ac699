package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.garletia.mule.datamapper.ui.editor.event.AddMetadataRuleEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataRuleEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable command that attaches a rule to a mapping and fires an add-rule event. Undo detaches
 * the same rule and fires a remove-rule event, which keeps listeners in step with the mapping's
 * rules.
 */
public class AddMetadataRuleCommand extends Command {

	private IMetadataRule rule;
	private IMetadataAssociation mapping;
	private final EventBus bus;

	
	public AddMetadataRuleCommand(IMetadataRule rule, IMetadataAssociation mapping, EventBus bus) {
		this.rule = rule;
		this.mapping = mapping;
		this.bus = bus;
	}
	

	public void execute() {
		// The same rule instance is used across execute, undo and redo.
		mapping.addRule(rule);
		bus.fireEvent(new AddMetadataRuleEvent(rule));
	}

	
	public void undo() {
		mapping.removeRule(rule);
		bus.fireEvent(new RemoveMetadataRuleEvent(rule));
	}

	

	@Override
	public String getLabel() {
		return "Add : '" + rule.getName() + "' rule";
	}
}
