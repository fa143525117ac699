package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new metadata field.
 *
 */
public class AddMetadataFieldEvent implements IEvent<IAddMetadataFieldListener> {
    /**
     * the added metadata field, needed to update the graph view.
     */
    private FieldMetadata argument;

    /**
     * The field is passed to the listener exactly as given, and null is not checked.
     */
    public AddMetadataFieldEvent(FieldMetadata argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddMetadataFieldListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_METADATA_FIELD_ADDED;
    }

    @Override
    public void dispatch(IAddMetadataFieldListener handler) {
        handler.addMetadataField(this.argument);
    }
}
