/*
 * Handler contract for ON_LOOKUP_EDITED, called from EditLookupTableEvent.dispatch with the edited
 * table.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.ILookupTable;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IEditLookupTableListener extends IEventHandler {
	public void editLookupTable(ILookupTable lookupTable);
}
