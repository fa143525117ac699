package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataMappingEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataMappingEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScript;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Undoable removal of a mapping from a flow. execute records the mapping's input, output, script
 * and filter before removing it and firing a remove event. Undo builds a new mapping from those
 * values, adds it, and fires an add event.
 */
public class RemoveMetadataAssociationCommand extends Command {

	private IDataMapperFlow flow;
	private IMetadataAssociation mapping;
	private GraphMetadata input;
	private GraphMetadata output;
	private IScript script;
	private String filter;
	private final EventBus bus;


	public RemoveMetadataAssociationCommand(IDataMapperFlow flow, IMetadataAssociation mapping, EventBus bus) {
		this.flow = flow;
		this.mapping = mapping;
		this.bus = bus;
	}
	

	@Override
	public void execute() {
		input = mapping.getInput();
		output = mapping.getOutput();
		script = mapping.getScript();
		filter = mapping.getFilterCondition();
		flow.removeMapping(mapping);
		bus.fireEvent(new RemoveMetadataMappingEvent(mapping));
	}

	@Override
	public void undo() {
		// The rebuilt mapping replaces the field, so a later redo removes the new object. Only the
		// recorded input, output, script type and code, and filter are passed to createMapping.
		mapping = flow.createMapping(input, output, script.getType(), script.getCode(), filter);
		flow.addMapping(mapping);
		bus.fireEvent(new AddMetadataMappingEvent(mapping));
	}

	@Override
	public String getLabel() {
		return "Remove : '" + mapping.getName() + "' mapping";
	}
}
