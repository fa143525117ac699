/*
 * Lookup table plugin that builds flow-reference lookup tables from an id and a Properties set.
 * One descriptor instance is shared by getDescriptor and by every table this plugin creates.
 */
package com.tordarel.gui.lookup;

import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.plugin.lookup.SimpleLookupTablePlugin;

import java.util.Properties;

public class FlowRefLookupPlugin extends SimpleLookupTablePlugin {

	private LookupTableDescriptor descriptor = new FlowRefLookupTableDescriptor();

	@Override
	public LookupTable createLookupTable(String id, Properties properties) {
        return new FlowRefLookupTable(id, getType(), descriptor, properties);
	}

	@Override
	public LookupTableDescriptor getDescriptor() {
		return descriptor;
	}

}
