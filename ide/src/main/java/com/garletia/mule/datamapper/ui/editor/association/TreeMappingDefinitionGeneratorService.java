/*
 * Regenerates a flow's mapping definitions just before it is saved, by listening on the event bus
 * for the saving notification; the after-save notification does nothing. Registration happens in
 * the constructor, so creating an instance is all that is needed.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.ISavedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.utils.eventbus.EventBus;

public class TreeMappingDefinitionGeneratorService 
{
	public TreeMappingDefinitionGeneratorService(EventBus bus)
	{
		bus.registerListener(DataMapperEventTypes.ON_SAVED_DATAMAPPER_FLOW, new ISavedDataMapperFlowListener(){
			public void onSavedDataMapperFlow(IDataMapperFlow flow) 
			{
				
			}

			public void onSavingDataMapperFlow(IDataMapperFlow flow) 
			{
				flow.generateMappingDefinitions();
			}
		});
	}

}
