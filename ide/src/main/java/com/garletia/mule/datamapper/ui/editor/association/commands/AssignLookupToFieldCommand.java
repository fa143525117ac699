/*
 * Undoable step that assigns a lookup-table result to a target field in the mapping script. The
 * caller supplies the lookup table, the key assignments and a fail flag, which are held and passed
 * together to the analyzer on execute. The target's previous assignment code is saved at
 * construction and restored as an expression on undo. Each change fires a MappingCodeChangedEvent
 * for the association.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupKeyAssignment;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AssignLookupToFieldCommand extends Command {

	
	private IScriptAnalyzer scriptAnalyzer;
	
	
	private FieldMetadata targetField;
	
	
	private String assignementCode;

	private final EventBus bus;
	
	private final IMetadataAssociation mapping;
	
	private final LookupTableFieldDecorator lookupTable;
	/**
	 * The list reference is stored as given, so changes the caller makes to it before execute show
	 * up in the lookup the analyzer writes.
	 */
	private final List<LookupKeyAssignment> keyAssignments;
	private final boolean fail;
	

	public AssignLookupToFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, LookupTableFieldDecorator lookupTable, List<LookupKeyAssignment> keyAssignments, boolean fail, FieldMetadata targetField) {
		this.bus = bus;
		this.mapping = mapping;
		this.scriptAnalyzer = scriptAnalyzer;
		this.lookupTable = lookupTable;
		this.keyAssignments = keyAssignments;
		this.fail = fail;
		this.targetField = targetField;
		
		assignementCode = scriptAnalyzer.getAssignmentCode(targetField);
	}

	@Override
	public void execute() {
		scriptAnalyzer.assignLookupToField(lookupTable, keyAssignments, fail, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}
	
	
	@Override
	public void undo() {
		scriptAnalyzer.assignExpressionToField(assignementCode, targetField);
		bus.fireEvent(new MappingCodeChangedEvent(mapping));
	}

	
	
}
