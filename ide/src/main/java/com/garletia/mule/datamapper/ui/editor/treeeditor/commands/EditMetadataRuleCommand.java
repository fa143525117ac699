package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.garletia.mule.datamapper.ui.editor.event.EditMetadataRuleEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable edit that replaces a rule's name, type and XPath together. The constructor captures the
 * previous values from the rule, so the command must be built before anything else changes the
 * rule. Each edit event carries the values being replaced: execute reports the old ones, and undo
 * reports the ones it just reverted.
 */
public class EditMetadataRuleCommand extends Command {

	private EventBus bus;
	private IMetadataRule rule;
	private String name;
	private String oldName;
	private String xpath;
	private String oldXpath;
	private IMetadataType type;
	private IMetadataType oldType;
	
	
	public EditMetadataRuleCommand(EventBus bus, IMetadataRule rule, String name, String xpath, IMetadataType type) {
		this.bus = bus;
		this.rule = rule;
		this.name = name;
		this.xpath = xpath;
		this.type=type;
		
		this.oldName = rule.getName();
		this.oldXpath = rule.getXPath();
		this.oldType = rule.getType();
	}

	
	public void execute() {
		rule.setName(name);
		rule.setType(type);
		rule.setXPath(xpath);
		
		bus.fireEvent(new EditMetadataRuleEvent(rule, oldType, oldName, oldXpath));
	}


	public void undo() {
		rule.setName(oldName);
		rule.setType(oldType);
		rule.setXPath(oldXpath);
		
		bus.fireEvent(new EditMetadataRuleEvent(rule, type, name, xpath));
	}

	@Override
	public String getLabel() {
		// Reads the rule's current name, so the label reflects whichever state the rule is in.
		return "Edit rule " + rule.getName();
	}
	
}
