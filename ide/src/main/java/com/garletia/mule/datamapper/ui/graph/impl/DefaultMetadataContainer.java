/*
 * Looks up graph metadata by id or as a whole list, passing every call straight to the wrapped
 * graph with no caching.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;

import java.util.List;

/**
 * {@link IMetadataContainer} to access the {@link GraphMetadata} from the
 * current DataMapper graph.
 * 
 * 
 */
public class DefaultMetadataContainer implements IMetadataContainer{

	private ETLGraph graph;

	public DefaultMetadataContainer(ETLGraph graph) {
		super();
		this.graph = graph;
	}

	@Override
	public GraphMetadata getMetadataById(String id) {
		return graph.getMetadata(id);
	}
	
	@Override
	public List<GraphMetadata> getGraphMetadata() {
		// Returns the graph's own list as given, with no copy made here.
		return graph.getMetadata();
	}
	
}
