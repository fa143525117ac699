/*
 * Callback for handlers that take an ILookupTable to remove; RemoveLookupTableEvent delivers it
 * through removeLookupTable.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveLookupTableListener extends IEventHandler {

	void removeLookupTable(ILookupTable lookupTable);
}
