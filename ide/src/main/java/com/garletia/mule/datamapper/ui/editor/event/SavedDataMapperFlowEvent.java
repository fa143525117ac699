/*
 * Event for both phases of saving a data mapper flow, sharing the type ON_SAVED_DATAMAPPER_FLOW.
 * The flag given at construction decides which ISavedDataMapperFlowListener method gets the flow.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class SavedDataMapperFlowEvent implements IEvent<ISavedDataMapperFlowListener> {

	private IDataMapperFlow flow;
	/**
	 * True sends the flow to onSavedDataMapperFlow and false sends it to onSavingDataMapperFlow.
	 */
	private boolean savedFinish;

	public SavedDataMapperFlowEvent(IDataMapperFlow flow, boolean savedFinish) {
		this.flow = flow;
		this.savedFinish = savedFinish;
	}

	@Override
	public EventType<ISavedDataMapperFlowListener> getAssociatedType() {
		return DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW;
	}

	@Override
	public void dispatch(ISavedDataMapperFlowListener handler) {
		if (savedFinish)
			handler.onSavedDataMapperFlow(flow);
		else
			handler.onSavingDataMapperFlow(flow);
	}
}
