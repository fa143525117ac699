/*
 * Handler contract for ON_OPEN_DATAMAPPER_FLOW; onOpenDataMapperFlow receives the IDataMapperFlow
 * being opened.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IOpenDataMapperFlowListener extends IEventHandler {
	public void onOpenDataMapperFlow(IDataMapperFlow dataMapperFlow);
}
