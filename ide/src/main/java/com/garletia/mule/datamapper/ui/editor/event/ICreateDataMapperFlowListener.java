/*
 * Handler contract for ON_CREATE_DATAMAPPER_FLOW; onCreateDataMapperFlow receives the
 * IDataMapperFlow being created.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface ICreateDataMapperFlowListener extends IEventHandler {
	public void onCreateDataMapperFlow(IDataMapperFlow dataMapperFlow);
}
