/*
 * Handler contract for ON_MULE_FLOW_PROVIDER_LOADED, which hands over the loaded IMuleFlowProvider
 * as its only argument.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IMuleFlowProviderListener extends IEventHandler {
	public void onMuleFlowProviderLoaded(IMuleFlowProvider muleFlowProvider);
}
