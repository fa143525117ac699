/*
 * Carries a list of validation messages over the event bus. getAssociatedType ties the event to
 * ON_VALIDATED_DATAMAPPER_FLOW, and dispatch hands the stored list to the listener it is given.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ValidationMessage;

import java.util.List;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class ValidatedDataMapperFlowEvent implements IEvent<IValidatedDataMapperFlowListener> {

    private List<ValidationMessage> messages;

    public ValidatedDataMapperFlowEvent(List<ValidationMessage> messages) {
        
        // The list is kept by reference, not copied, so later changes by the caller are seen at
        // dispatch.
        this.messages = messages;
    }


    @Override
    public EventType<IValidatedDataMapperFlowListener> getAssociatedType() {
        return DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW;
    }

    @Override
    public void dispatch(IValidatedDataMapperFlowListener handler) {
        handler.onValidatedDataMapperFlow(messages);
    }
}
