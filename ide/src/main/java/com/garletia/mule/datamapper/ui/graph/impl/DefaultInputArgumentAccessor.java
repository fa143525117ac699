/*
 * Lists the data mapper's input arguments by reading the graph's dictionary on every call, so
 * dictionary changes show up without a refresh. The graph can be swapped through the setter.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Default implementation for a {@link IInputArgumentsAccessor}
 * Gets all the arguments defined in the dictionary of the
 * DataMapper.
 * 
 */
public class DefaultInputArgumentAccessor implements IInputArgumentsAccessor {

	private ETLGraph relatedCloverGraph;

	public DefaultInputArgumentAccessor(ETLGraph relatedCloverGraph) {
		this.relatedCloverGraph = relatedCloverGraph;
	}
	
	@Override
	public List<InputArgument> getArguments() {
		List<InputArgument> result = new ArrayList<InputArgument>();
		List<GraphDictEntry> dictionaryEntries = this.getRelatedCloverGraph().getDictionary();
		for (GraphDictEntry dict : dictionaryEntries) {
			String name = dict.getName();
			// Only entries flagged as input count, and the one named inputPayload is left out;
			// each argument gets a null value and a type built from its dictionary entry.
			if(dict.getInput() && !"inputPayload".equals(name)) {
				result.add(new InputArgument(name, null, ArgumentTypeFactory.getDefault().createTypeFromDicEntry(dict)));				
			}			
		}
		return result;
	}

	public ETLGraph getRelatedCloverGraph() {
		return relatedCloverGraph;
	}

	public void setRelatedCloverGraph(ETLGraph relatedCloverGraph) {
		this.relatedCloverGraph = relatedCloverGraph;
	}
	
}
