/*
 * Event that carries an IMuleFlowProvider and passes it to the handler's onMuleFlowProviderLoaded
 * on dispatch. getAssociatedType identifies it as ON_MULE_FLOW_PROVIDER_LOADED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class MuleFlowProviderLoadedEvent implements IEvent<IMuleFlowProviderListener> {

	private IMuleFlowProvider muleFlowProvider;

	public MuleFlowProviderLoadedEvent(IMuleFlowProvider muleFlowProvider) {
		this.muleFlowProvider = muleFlowProvider;
	}

	public EventType<IMuleFlowProviderListener> getAssociatedType() {
		return DataMapperEventTypes.ON_MULE_FLOW_PROVIDER_LOADED;
	}

	public void dispatch(IMuleFlowProviderListener handler) {
		handler.onMuleFlowProviderLoaded(muleFlowProvider);
	}
}
