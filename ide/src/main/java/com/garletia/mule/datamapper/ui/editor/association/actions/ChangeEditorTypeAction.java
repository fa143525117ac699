/*
 * Radio-style action for one mapping editor type. run only fires a change event on the bus. Every
 * instance listens for that event and checks itself when the event's type matches its own, so a
 * group of these actions stays exclusive through the bus and needs no references to each other.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.garletia.mule.datamapper.ui.editor.association.MappingEditorType;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IMappingEditorChangedListener;
import com.garletia.mule.datamapper.ui.editor.event.MappingEditorChangedEvent;

import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public class ChangeEditorTypeAction extends Action {

	
	private final MappingEditorType type;
	private final EventBus bus;
	
	
	public ChangeEditorTypeAction(MappingEditorType type, EventBus bus) {
		super(type.name(), Action.AS_RADIO_BUTTON);
		this.type = type;
		this.bus = bus;
		this.setText(type.name());
		this.setToolTipText(type.name());
		bus.registerListener(DataMapperEventTypes.ON_MAPPING_EDITOR_CHANGED, new IMappingEditorChangedListener() {
			
			@Override
			public void onMappingEditorChanged(MappingEditorType editorType) {
				ChangeEditorTypeAction.this.setChecked(editorType == getType());
			}
		});
		this.setImageDescriptor(type.getImageDescriptor());
	}

	public MappingEditorType getType() {
		return type;
	}
	
	
	public void run() 
	{
		// The checked state is not set here; it changes when this instance's own listener receives
		// the event.
		bus.fireEvent(new MappingEditorChangedEvent(this.type));
	}
	
	

}
