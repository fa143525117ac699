/*
 * Undoable GEF command that adds one field to a graph's metadata. The constructor builds the field
 * under the graph's first field and gives it its name, label, type and optional size. execute
 * attaches the field to its parent's child list, or to the graph's top-level fields when it has no
 * parent. undo detaches it the same way. Each step fires an add or remove event only when an event
 * bus was given.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.event.AddMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.editor.event.RemoveMetadataFieldEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.Command;
import org.aldetec.util.string.StringUtils;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddMetadataFieldCommand extends Command {
	private static final IMetadataType DEFAULT_TYPE = SimpleMetadataFieldType.String;
	
	private GraphMetadata metadata;
	private FieldMetadata newField;
	private final EventBus bus;

	public AddMetadataFieldCommand(String name, GraphMetadata metadata){
		// This form uses the String type, no size and no bus, so execute and undo fire no events.
		this(name, DEFAULT_TYPE, null, metadata, null);
	}

	public AddMetadataFieldCommand(String name, IMetadataType type, GraphMetadata metadata,EventBus bus){
		this(name, type, null, metadata, bus);
	}
	
	public AddMetadataFieldCommand(String name, IMetadataType type, String width, GraphMetadata metadata,EventBus bus){
		this.metadata = metadata;
		this.bus = bus;
		// The graph must already have at least one field; an empty field list makes get(0) throw
		// IndexOutOfBoundsException.
		FieldMetadata toplevelRecord = (FieldMetadata)metadata.getFields().get(0);
		this.newField = new FieldMetadata(metadata, toplevelRecord);
		// The name is derived once, here, from the normalized name against the graph, while the
		// raw name is kept as the label.
		this.newField.setName(new ExString(TreeMetadataUtils.createFieldName(StringUtils.normalizeName(name), metadata)));
		newField.setLabel(new ExString(name));
		
		type.setTypeToField(newField);
		
		if (width != null){
			newField.setSize(new ExString(width));
		}
	}

	public FieldMetadata getNewField(){
		return newField;
	}

	public void execute(){
		// Which list the field joins depends on its parent; undo checks the same condition, so
		// both steps touch the same list.
		if (newField.getParentField() != null){
			newField.getParentField().getChildFields().add(newField);				
		}else{
			metadata.getFields().add(newField);
		}
		
		if (bus != null){
			bus.fireEvent(new AddMetadataFieldEvent(getNewField()));
		}
	}

	public void undo(){
		if (newField.getParentField() != null){
			newField.getParentField().getChildFields().remove(newField);				
		}
		else{
			metadata.getFields().remove(newField);
		}
		
		if (bus != null){
			bus.fireEvent(new RemoveMetadataFieldEvent(getNewField()));
		}
	}

}
