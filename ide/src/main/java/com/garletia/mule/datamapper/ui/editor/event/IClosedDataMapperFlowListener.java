/*
 * Handler contract for ON_CLOSED_DATAMAPPER_FLOW, with separate no-argument callbacks for before
 * and after closing.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IClosedDataMapperFlowListener extends IEventHandler {
    public void onClosedDataMapperFlow();
    
    public void onBeforeClosingDataMapperFlow();
}
