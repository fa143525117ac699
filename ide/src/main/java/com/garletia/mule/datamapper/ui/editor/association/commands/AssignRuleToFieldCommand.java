/*
 * Undoable step that assigns a rule to a target field in the mapping script. The constructor
 * records the field's current assignment code, and execute hands the rule and the field to the
 * analyzer. Undo re-applies the recorded code through assignExpressionToField. Both fire a
 * MappingCodeChangedEvent for the association.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignRuleToFieldCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	
	private FieldMetadata targetField;
	
	
	private String assignementCode;

	private final IMetadataRule rule;

	private final EventBus bus;
	
	private IMetadataAssociation mapping;

	
	public AssignRuleToFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, IMetadataRule rule, FieldMetadata fieldToBeAssign) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.rule = rule;
		this.targetField = fieldToBeAssign;
		
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		// The analyzer builds the rule assignment; this command keeps no copy of what it writes.
		scriptAnalyzer.assignRuleToField(rule, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		// Undo uses only the saved text and the field; the rule is not consulted.
		scriptAnalyzer.assignExpressionToField(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
