package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

/**
 * Event to send when adding a new metadata rule.
 *
 */
public class AddMetadataRuleEvent implements IEvent<IAddMetadataRuleListener> {
    /**
     * the added rule, needed to update the graph view.
     */
    private IMetadataRule argument;

    /**
     * The rule is passed to the listener exactly as given, and null is not checked.
     */
    public AddMetadataRuleEvent(IMetadataRule argument) {
        this.argument = argument;
    }

    @Override
    public EventType<IAddMetadataRuleListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_RULE_ADDED;
    }

    @Override
    public void dispatch(IAddMetadataRuleListener handler) {
        handler.addMetadataRule(this.argument);
    }
}
