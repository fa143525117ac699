/*
 * Lookup table that applies its settings from a Properties set once the base constructor has set
 * id, type and descriptor.
 */
package com.tordarel.gui.lookup;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.descriptors.DescriptorBase;

import java.util.Properties;

public class FlowRefLookupTable extends AbstractLookupTable {

	private static final long serialVersionUID = -690056883045283257L;
	
	public FlowRefLookupTable(String id, String type, DescriptorBase descriptor, Properties properties) {
		super(id, type, descriptor);
		setPropertiesFromProperties(properties);
	}

	public FlowRefLookupTable(String id, String type, DescriptorBase descriptor) {
		super(id, type, descriptor);
	}

	@Override
	public LookupTable createCopy() {
		// The copy uses the three-argument constructor, so only id, type and descriptor carry
		// over.
		return new FlowRefLookupTable(getId(), getType(), getDescriptor());
	}
}
