/*
 * Builds an undoable editor step that makes a target field's mapping script take its value from an
 * input argument. The constructor saves the field's current assignment code. Execute has the
 * script analyzer write the new assignment, and undo writes the saved code back as a plain
 * expression. Both then fire a MappingCodeChangedEvent for the association on the bus.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignArgumentToFieldCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	private FieldMetadata targetField;
	
	
	private String assignementCode;

	private final EventBus bus;
	
	private IMetadataAssociation mapping;

	private final InputArgument inputArgument;

	public AssignArgumentToFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, InputArgument inputArgument, FieldMetadata fieldToBeAssign) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.inputArgument = inputArgument;
		this.targetField = fieldToBeAssign;
		
		// Captured here rather than in execute, so undo restores the code as it stood when the
		// command was built.
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignArgumentToField(inputArgument, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToField(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
