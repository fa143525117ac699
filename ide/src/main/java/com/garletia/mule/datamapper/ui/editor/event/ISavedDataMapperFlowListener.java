/*
 * Two-phase save callback: SavedDataMapperFlowEvent picks one of these methods for the same flow,
 * depending on its finished flag.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface ISavedDataMapperFlowListener extends IEventHandler {

	void onSavedDataMapperFlow(IDataMapperFlow dataMapperFlow);
	
	/**
	 * Called instead of onSavedDataMapperFlow when the event's savedFinish flag is false.
	 */
	void onSavingDataMapperFlow(IDataMapperFlow dataMapperFlow);
}
