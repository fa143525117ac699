package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

    //need this if at this point, I have a flow and I need to create mapper based on the flow.
public class CreateDataMapperFlowEvent implements IEvent<ICreateDataMapperFlowListener> {

    /**
     * The flow is passed to the listener exactly as given, and null is not checked.
     */
    private IDataMapperFlow flow;
    
    
    public CreateDataMapperFlowEvent(IDataMapperFlow flow) {
        this.flow = flow;
    }
    
    

    @Override
    public EventType<ICreateDataMapperFlowListener> getAssociatedType() {
        // This type decides which listeners receive the event.
        return DataMapperEventTypes.ON_CREATE_DATAMAPPER_FLOW;
    }

    @Override
    public void dispatch(ICreateDataMapperFlowListener handler) {
        handler.onCreateDataMapperFlow(this.flow);
    }
}
