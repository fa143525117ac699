/*
 * Looks up GraphMetadata by string id and lists the metadata held; IMetadataAccessor extends this
 * interface.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

public interface IMetadataContainer {

  public GraphMetadata getMetadataById(String metadataId);

  public List<GraphMetadata> getGraphMetadata();

}
