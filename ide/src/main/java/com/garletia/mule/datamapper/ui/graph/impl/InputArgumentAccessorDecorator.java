package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentHandler;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;

import java.util.List;

/**
 * A decorator used to link an {@link IInputArgumentsAccessor}, an
 * {@link IInputArgumentHandler} and an {@link ETLGraph}. <br>
 * Used to update the {@link IInputArgumentsAccessor}, the
 * {@link IInputArgumentHandler} and the {@link ETLGraph} in sync. Consider it a
 * black-box. If a {@link InputArgument} is not present in the
 * {@link ETLGraph}, it will add it through the
 * {@link IInputArgumentHandler}, if there is a
 * {@link GraphDictEntry} thats reference the {@link InputArgument},
 * then the dictionaryEntry is used to get the metadata about the
 * {@link InputArgument}.
 */
public class InputArgumentAccessorDecorator implements IInputArgumentsAccessor {

	private IInputArgumentsAccessor decorated;
	private IInputArgumentHandler argumentHandler;
	private ETLGraph graph;

	public InputArgumentAccessorDecorator(IInputArgumentsAccessor decorated,
			IInputArgumentHandler argumentHandler, ETLGraph graph) {
		this.decorated = decorated;
		this.argumentHandler = argumentHandler;
		this.graph = graph;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor#getArguments
	 * ()
	 */
	@Override
	public List<InputArgument> getArguments() {
		// The same list returned by the decorated accessor is walked, updated in place and
		// returned, so callers see the types written here.
		List<InputArgument> arguments = decorated.getArguments();
		for (InputArgument argumentElement : arguments) {
			GraphDictEntry dictionaryEntry = searchDictEntry(argumentElement);
			// An argument with no matching dictionary entry is added to the graph; one with an
			// entry takes its type from that entry instead.
			if (dictionaryEntry == null) {
				argumentHandler.addArgument(argumentElement);
			} else {
				argumentElement.setType(ArgumentTypeFactory.getDefault()
						.createTypeFromDicEntry(dictionaryEntry));
			}
		}
		return arguments;
	}

	/**
	 * Search for a {@link GraphDictEntry} matching the {@link InputArgument}
	 * name.
	 * 
	 * @param argumentElement
	 *            {@link InputArgument} used to search for a match.
	 * 
	 * @return Null if didn't find a {@link GraphDictEntry} macthing the
	 *         {@link InputArgument} name. Otherwise returns the
	 *         {@link GraphDictEntry} that is referencing the
	 *         {@link InputArgument}.
	 */
	public GraphDictEntry searchDictEntry(InputArgument argumentElement) {
		List<GraphDictEntry> dictionaryEntries = graph.getDictionary();
		GraphDictEntry dictionaryEntry = null;
		// The first entry whose name equals the argument name wins; a null entry name would throw
		// here.
		for (GraphDictEntry dict : dictionaryEntries) {
			if (dict.getName().equals(argumentElement.getName())) {
				dictionaryEntry = dict;
				break;
			}
		}
		return dictionaryEntry;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only the decorated accessor takes part in hashing, matching equals, so two decorators
		// over the same accessor but different graphs are equal.
		result = prime * result
				+ ((decorated == null) ? 0 : decorated.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof InputArgumentAccessorDecorator))
			return false;
		InputArgumentAccessorDecorator other = (InputArgumentAccessorDecorator) obj;
		// Equality depends only on the decorated accessor, consistent with hashCode.
		if (decorated == null) {
			if (other.decorated != null)
				return false;
		} else if (!decorated.equals(other.decorated))
			return false;
		return true;
	}
}
