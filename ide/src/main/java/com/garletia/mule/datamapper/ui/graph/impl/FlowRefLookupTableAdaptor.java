/*
 * Adapts a lookup table so that the name of the flow it refers to is read and written as its
 * "flow-ref" property. The table and its metadata are held by the LookupTableAdaptor base.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;

public class FlowRefLookupTableAdaptor extends LookupTableAdaptor implements IFlowRefLookupTable {

  private static final String FLOW_REF_PROPERTY = "flow-ref";

  public FlowRefLookupTableAdaptor(GraphMetadata metadata, LookupTable lookupTable) {
    super(metadata, lookupTable);
  }

  @Override
  public String getFlowRefName() {
    final Object flowRefProperty = getLookupTable().getPropertyValue(FLOW_REF_PROPERTY);
    // flow-ref must already be set, because a missing property makes this toString call throw
    // NullPointerException.
    return flowRefProperty.toString();
  }

  @Override
  public void setFlowRefName(String flowRefName) {
    getLookupTable().setPropertyValue(FLOW_REF_PROPERTY, new ExString(flowRefName));
  }

}
