/*
 * Reads, adds and removes the data mapper's output arguments as entries of the graph's dictionary.
 * An entry counts as an output argument when it is flagged as output and not named outputPayload.
 * Listing and removal share that check, so both see the same set.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * Accessor to get the output arguments for DataMapper. 
 * 
 */
public class DefaultOutputArgumentAccessor implements IOutputArgumentsAccessor{

	private ETLGraph graph;

	
	
	public DefaultOutputArgumentAccessor(ETLGraph graph) {
		super();
		this.graph = graph;
	}



	@Override
	public List<OutputArgument> getArguments() {
		List<OutputArgument> result = new ArrayList<OutputArgument>();
		List<GraphDictEntry> dictionaryEntries = graph.getDictionary();
		for (GraphDictEntry dict : dictionaryEntries) {
			String name = dict.getName();			
			if(isOutput(dict)) {
				result.add(new OutputArgument(name, ArgumentTypeFactory.getDefault().createTypeFromDicEntry(dict)));				
			}			
		}
		return result;
	}



	private boolean isOutput(GraphDictEntry dict) {
		if(dict.getOutput() && !"outputPayload".equals(dict.getName())) {
			return true;
		}
		return false;
	}



	@Override
	public void addArgument(OutputArgument argument) {
		// The new entry is flagged as output only and carries the argument's type id, with its
		// Java type stored in a Properties value under __javaType.
		GraphDictEntry dictEntry = this.graph.createDictEntry();
		dictEntry.setName(argument.getName());
		dictEntry.setOutput(true);
		dictEntry.setInput(false);
		dictEntry.setType(argument.getType().getTypeId());
		Properties properties = new Properties();
		properties.put("__javaType", argument.getType().getJavaType());
		dictEntry.setValue(properties);
	}



	@Override
	public void removeArgument(OutputArgument outputArgument) {
		List<GraphDictEntry> dictionary = graph.getDictionary();
		GraphDictEntry elementToRemove = null;
		for (GraphDictEntry graphDictEntry : dictionary) {
			// Only the first output entry with a matching name is removed; with no match the
			// dictionary is left unchanged.
			if(isOutput(graphDictEntry) && graphDictEntry.getName().equals(outputArgument.getName())) {
				elementToRemove = graphDictEntry;
				break;
			}
		}
		if(elementToRemove != null) {			
			graph.getDictionary().remove(elementToRemove);
		}	}

	
}
