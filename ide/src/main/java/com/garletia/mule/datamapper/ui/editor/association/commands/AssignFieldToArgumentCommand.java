/*
 * Undoable step that makes an output argument take its value from an input field in the mapping
 * script. It saves the argument's assignment code at construction and lets the analyzer build the
 * field-to-argument assignment on execute. On undo it puts the saved code back as an expression. A
 * MappingCodeChangedEvent is fired after either change.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignFieldToArgumentCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	private FieldMetadata sourceField;
	
	private OutputArgument targetField;
	
	
	private String assignementCode;

	private final EventBus bus;
	
	private final IMetadataAssociation mapping;

	public AssignFieldToArgumentCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, FieldMetadata sourceField, OutputArgument targetField) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.sourceField = sourceField;
		this.targetField = targetField;
		
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		// The analyzer generates the assignment text from the two objects; this class never sees
		// that text.
		scriptAnalyzer.assignFieldToArgument(sourceField, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToArgument(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
