/*
 * Undoable step that sets a target field's assignment in the mapping script to an expression
 * string. Construction saves the field's existing assignment code. Execute and undo both go
 * through assignExpressionToField, first with the new expression and then with the saved code.
 * Each tells bus listeners that the association's mapping code changed.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignExpressionToFieldCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	
	private FieldMetadata targetField;
	
	
	private String assignementCode;

	private final String expression;

	private final EventBus bus;
	
	private IMetadataAssociation mapping;

	
	public AssignExpressionToFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, String expression, FieldMetadata fieldToBeAssign) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.expression = expression;
		this.targetField = fieldToBeAssign;
		
		// Read at construction, so if other edits change this field before execute runs, undo
		// returns it to this earlier code, not to the code execute overwrote.
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignExpressionToField(expression, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToField(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
