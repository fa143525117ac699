/*
 * Undoable step that assigns one field directly to another in the mapping script. The target's
 * assignment code is saved when the command is constructed. Execute asks the analyzer for a
 * field-to-field assignment, and undo restores the saved code through assignExpressionToField, so
 * undo never needs to know what execute wrote. Both steps fire a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignFieldToFieldCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	private FieldMetadata sourceField;
	
	
	private FieldMetadata targetField;
	
	
	private String assignementCode;

	private final EventBus bus;
	
	private final IMetadataAssociation mapping;

	public AssignFieldToFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, FieldMetadata sourceField, FieldMetadata targetField) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.sourceField = sourceField;
		this.targetField = targetField;
		
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignFieldToField(sourceField, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		// This command never reads or saves the source field's code; only the target is restored.
		scriptAnalyzer.assignExpressionToField(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
