/*
 * Carries a flag that routes one closed-flow event type to either the before-closing or the
 * after-closing handler method.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class ClosedDataMapperFlowEvent implements IEvent<IClosedDataMapperFlowListener> {

	private boolean before;
    
	public ClosedDataMapperFlowEvent(boolean before) {
        this.before = before;
    }
	
	@Override
    public EventType<IClosedDataMapperFlowListener> getAssociatedType() {
        return DataMapperEventTypes.ON_CLOSED_DATAMAPPER_FLOW;
    }

    @Override
    public void dispatch(IClosedDataMapperFlowListener handler) {
    	
    	// True sends the notice before the flow closes; false sends it afterwards.
    	if (before){
    		handler.onBeforeClosingDataMapperFlow();
    	} else {
    		handler.onClosedDataMapperFlow();
    	}
    	
    }
}
