/*
 * Lists the properties a flow-reference lookup table exposes: the inherited id, name, type and
 * metadata entries plus a key and a flow-ref name.
 */
package com.tordarel.gui.lookup;

import com.tordarel.gui.model.descriptors.LookupTableDescriptor;
import com.tordarel.gui.model.descriptors.PropertyDescriptor;
import com.tordarel.gui.model.descriptors.TypeDescriptors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlowRefLookupTableDescriptor extends LookupTableDescriptor {

	private static final long serialVersionUID = -7852704081982738149L;
	public static final PropertyDescriptor KEY_PROPERTY = new PropertyDescriptor(
			"key", "Key", TypeDescriptors.KEY_TYPE, true, false);
	public static final PropertyDescriptor FLOW_REF_PROPERTY = new PropertyDescriptor(
			"flow-ref", "Flow Ref Name", TypeDescriptors.STRING_TYPE, true,
			true, "");
	/**
	 * Hides the base class PROPERTIES array. The constructor installs these six entries in this
	 * order.
	 */
	@SuppressWarnings("hiding")
	public static final PropertyDescriptor[] PROPERTIES = { ID_PROPERTY,
			NAME_PROPERTY, TYPE_PROPERTY, METADATA_PROPERTY, KEY_PROPERTY,
			FLOW_REF_PROPERTY };

	public FlowRefLookupTableDescriptor() {
		// Copies the static array into a fresh array before setProperties, so the descriptor does
		// not hold the shared static array itself.
		List<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();
		props.addAll(Arrays.asList(PROPERTIES));
		setProperties(props.toArray(new PropertyDescriptor[props.size()]));
	}
}
