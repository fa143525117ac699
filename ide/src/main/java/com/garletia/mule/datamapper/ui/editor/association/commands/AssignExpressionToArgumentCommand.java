/*
 * Undoable step that sets an output argument's assignment in the mapping script to a free-form
 * expression. The argument's earlier assignment code is read once, at construction. Execute
 * assigns the new expression and undo assigns the saved text through the same analyzer call, and
 * each is followed by a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignExpressionToArgumentCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	
	private OutputArgument argument;
	
	private String assignementCode;

	private final String expression;

	private final EventBus bus;
	
	private IMetadataAssociation mapping;

	
	public AssignExpressionToArgumentCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, String expression, OutputArgument fieldToBeAssign) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.expression = expression;
		this.argument = fieldToBeAssign;
		
		// Saved for undo. GEF's default redo calls execute again, so redo reapplies the expression
		// while this saved text stays fixed.
		assignementCode = scriptAnalyzer.getAssignmentCode(argument);
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignExpressionToArgument(expression, argument);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToArgument(assignementCode, argument);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

}
