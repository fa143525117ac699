package com.garletia.datamapper.mule;

import org.aldetec.graph.dictionary.Dictionary;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;

/**
 * For a graph run from a Mule application: the context and the current event are the graph dictionary's
 * entries put there by the caller.
 */
public class DefaultMuleContextAccessor implements MuleContextAccessor {
    /**
     * Both keys must match the entries the caller writes into the graph dictionary, or the getters
     * find nothing.
     */
    static final String MULE_CONTEXT_KEY = "____@muleContext@____";
    static final String MULE_EVENT_KEY = "____@muleEvent@____";

    private final Dictionary dictionary;

    public DefaultMuleContextAccessor(Dictionary dictionary) {
        // The dictionary is read on every call, so entries the caller replaces later are seen.
        this.dictionary = dictionary;
    }

    @Override
    public MuleContext getMuleContext() {
        return (MuleContext) dictionary.getValue(MULE_CONTEXT_KEY);
    }

    @Override
    public MuleEvent getMuleEvent() {
        return (MuleEvent) dictionary.getValue(MULE_EVENT_KEY);
    }

    @Override
    public void postExecute() {
        // the application owns the context and the event
    }
}
