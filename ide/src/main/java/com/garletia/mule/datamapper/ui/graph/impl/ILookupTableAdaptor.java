/*
 * Gives access to a wrapped lookup table together with the graph metadata paired with it.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;

public interface ILookupTableAdaptor {

  public LookupTable getLookupTable();

  public GraphMetadata getMetadata();
}
