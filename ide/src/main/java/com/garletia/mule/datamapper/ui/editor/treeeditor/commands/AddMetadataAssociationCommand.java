/*
 * Undoable command that creates a mapping between input and output metadata in a flow, adds it,
 * and announces it on the event bus. Undo removes that mapping and announces the removal. The
 * mapping exists only after execute, so getMapping returns null and getLabel cannot build its text
 * before execute has run.
 */
package com.garletia.mule.datamapper.ui.editor.treeeditor.commands;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataMappingEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataMappingEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.ScriptType;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddMetadataAssociationCommand extends Command {

	private IDataMapperFlow flow;
	private IMetadataAssociation mapping;
	private final GraphMetadata input;
	private final GraphMetadata output;
	private final String scriptCode;
	private final ScriptType scriptType;
	private final String name;
	private final String filter;
	private final EventBus bus;

	public AddMetadataAssociationCommand(IDataMapperFlow flow, GraphMetadata input, GraphMetadata output,
	    ScriptType scriptType, String scriptCode, EventBus bus) {
		// Passes a null name and filter. execute then keeps whatever name createMapping gave the
		// mapping.
		this(flow, input, output, scriptType, scriptCode, null, null, bus);
	}

	public AddMetadataAssociationCommand(IDataMapperFlow flow, GraphMetadata input, GraphMetadata output,
	    ScriptType scriptType, String scriptCode, String name, String filter, EventBus bus) {
		this.flow = flow;
		this.input = input;
		this.output = output;
		this.scriptCode = scriptCode;
		this.scriptType = scriptType;
		this.name = name;
		this.filter = filter;
		this.bus = bus;
	}

	public void execute() {
		// A fresh mapping is created on every execute, so a redo, which in GEF calls execute,
		// produces a new object instead of the one undo removed.
		this.mapping = flow.createMapping(input, output, scriptType, scriptCode, filter);
		if (name != null) {
			mapping.setName(name);
		}
		flow.addMapping(mapping);
		bus.fireEvent(new AddMetadataMappingEvent(mapping));
	}

	public void undo() {
		// Removes the instance made by the most recent execute, which is the one listeners were
		// told about.
		flow.removeMapping(mapping);
		bus.fireEvent(new RemoveMetadataMappingEvent(mapping));
	}

	public IMetadataAssociation getMapping() {
		return mapping;

	}

	@Override
	public String getLabel() {
		return "Add : '" + mapping.getName() + "' mapping";
	}

}
