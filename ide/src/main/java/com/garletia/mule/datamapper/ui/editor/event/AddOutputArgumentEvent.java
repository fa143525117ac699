package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new output argument to a transform graph.
 *
 */
public class AddOutputArgumentEvent implements IEvent<IAddOutputArgumentListener> {
    /**
     * need this if at this point, we have the graph output argument added, and we need to update the graph view.
     */
    private OutputArgument argument;

    /**
     * The argument is passed to the listener exactly as given, and null is not checked.
     */
    public AddOutputArgumentEvent(OutputArgument argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddOutputArgumentListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_OUTPUT_ARGUMENT_ADDED;
    }

    @Override
    public void dispatch(IAddOutputArgumentListener handler) {
        handler.addOutputArgument(this.argument);
    }
}
