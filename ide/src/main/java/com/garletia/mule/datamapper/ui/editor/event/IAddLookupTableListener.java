/*
 * Handler contract for ON_LOOKUP_ADDED; addILookupTable receives the ILookupTable that was added.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddLookupTableListener extends IEventHandler {
	public void addILookupTable(ILookupTable lookupTable);
}
