/*
 * Keeps the graph's dictionary in step with input arguments. addArgument creates a dictionary
 * entry marked as input only, carrying the argument's name, type id and a "__javaType" property.
 * removeArgument deletes an entry whose name matches the argument's name. Both act on the ETLGraph
 * given to the constructor.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentHandler;

import java.util.List;
import java.util.Properties;

/**
 * This class used to add and to remove {@link InputArgument} to/from the
 * {@link ETLGraph}
 */
public class InputArgumentHandlerAdapter implements IInputArgumentHandler {

	private ETLGraph graph;

	public InputArgumentHandlerAdapter(ETLGraph graph) {
		this.graph = graph;
	}

	@Override
	public void addArgument(InputArgument argument) {
		GraphDictEntry dictEntry = graph.createDictEntry();
		dictEntry.setName(argument.getName());
		dictEntry.setInput(true);
		dictEntry.setOutput(false);
		dictEntry.setType(argument.getType().getTypeId());

		Properties properties = new Properties();
		properties.put("__javaType", argument.getType().getJavaType());
		dictEntry.setValue(properties);
	}

	@Override
	public boolean removeArgument(InputArgument inputArgument) {
		List<GraphDictEntry> dictionary = graph.getDictionary();
		GraphDictEntry elementToRemove = null;
		// No break, so with duplicate names the last matching entry is the one removed.
		for (GraphDictEntry graphDictEntry : dictionary) {
			if (graphDictEntry.getName().equals(inputArgument.getName())) {
				elementToRemove = graphDictEntry;
			}
		}

		// No entry has that name, so nothing is removed and the caller gets false.
		if (elementToRemove == null) {
			return false;
		}

		return graph.getDictionary().remove(elementToRemove);
	}
}
