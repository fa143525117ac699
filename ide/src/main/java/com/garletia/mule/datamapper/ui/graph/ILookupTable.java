/*
 * Describes a lookup table by its LookupType, a renamable name, an id, its GraphMetadata and the
 * ids of its key fields as strings.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

public interface ILookupTable {

  public LookupType getType();

  public void setName(String name);

  public String getName();

  public String getId();

  public GraphMetadata getMetadata();

  public List<String> getKeysIds();

}
