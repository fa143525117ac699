package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new var to a transform graph.
 *
 */
public class AddInputArgumentEvent implements IEvent<IAddInputArgumentListener> {
    /**
     * need this if at this point, we have the graph var argument added, and we need to update the graph view.
     */
    private InputArgument argument;

    /**
     * The argument is passed to the listener exactly as given, and null is not checked.
     */
    public AddInputArgumentEvent(InputArgument argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddInputArgumentListener> getAssociatedType() {
        // Listeners registered for this event type are the ones that receive dispatch.
        return DataMapperEventTypes.ON_INPUT_ARGUMENT_ADDED;
    }

    @Override
    public void dispatch(IAddInputArgumentListener handler) {
        handler.addInputArgument(this.argument);
    }
}
