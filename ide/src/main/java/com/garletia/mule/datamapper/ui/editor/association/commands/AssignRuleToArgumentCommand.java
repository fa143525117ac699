/*
 * Undoable step that assigns a rule to an output argument in the mapping script. The argument's
 * existing assignment code is saved at construction. Execute has the analyzer write the rule
 * assignment, and undo writes the saved code back with assignExpressionToArgument. Each step fires
 * a MappingCodeChangedEvent so bus listeners see the code change.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignRuleToArgumentCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	
	private OutputArgument targetField;
	
	
	private String assignementCode;

	private final IMetadataRule rule;

	private final EventBus bus;
	
	private IMetadataAssociation mapping;

	
	public AssignRuleToArgumentCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, IMetadataRule rule, OutputArgument fieldToBeAssign) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.rule = rule;
		this.targetField = fieldToBeAssign;
		
		// Saved before any change, so undo yields the argument's code as it was when this command
		// was created.
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
		
		
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignRuleToArgument(rule, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToArgument(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
