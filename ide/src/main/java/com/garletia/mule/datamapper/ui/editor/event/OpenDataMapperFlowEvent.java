/*
 * Event that carries an IDataMapperFlow and passes it to
 * IOpenDataMapperFlowListener.onOpenDataMapperFlow on dispatch, typed as ON_OPEN_DATAMAPPER_FLOW.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class OpenDataMapperFlowEvent implements IEvent<IOpenDataMapperFlowListener> {

	private IDataMapperFlow flow;

	public OpenDataMapperFlowEvent(IDataMapperFlow flow) {
		this.flow = flow;
	}

	@Override
	public EventType<IOpenDataMapperFlowListener> getAssociatedType() {
		return DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW;
	}

	@Override
	public void dispatch(IOpenDataMapperFlowListener handler) {
		handler.onOpenDataMapperFlow(flow);
	}
}
