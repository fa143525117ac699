package com.garletia.mule.datamapper.ui.editor.metadata;

import java.util.List;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;

/**
 * The "lookup tables" node of the input tree: gives the lookup tables of the flow.
 */
public class LookupTablesAccessor {

	private final IDataMapperFlow flow;

	public LookupTablesAccessor(IDataMapperFlow flow) {
		this.flow = flow;
	}

	/**
	 * Asks the flow on every call instead of keeping its own copy of the list.
	 */
	public List<ILookupTable> getLookups() {
		return flow.getLookupTables();
	}
}
