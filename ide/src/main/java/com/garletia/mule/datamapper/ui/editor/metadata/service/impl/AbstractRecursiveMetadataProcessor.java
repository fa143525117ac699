/*
 * Keeps the chain of types being expanded on a stack so subclasses can limit self-nesting: push
 * before descending, pop after, and ask validateRecursion first.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;

import java.util.Stack;

public class AbstractRecursiveMetadataProcessor<T> {

	private Stack<T> typeStack;

	protected DataMapperPreferences preferences;

	public AbstractRecursiveMetadataProcessor(DataMapperPreferences preferences) {
		this.preferences = preferences;
		typeStack = new Stack<T>();
	}

	protected void popType() {
		typeStack.pop();
	}

	protected void pushType(T type) {
		typeStack.push(type);
	}

	/**
	 * Counts stacked entries that match through sameType and allows expansion while that count
	 * stays at or below the preference limit; with a limit of 2, two matches give true and three
	 * give false.
	 */
	protected boolean validateRecursion(T type) {
		int hits = 0;
		for (T stackType : typeStack) {
			if (sameType(type, stackType)) {
				hits++;
			}
		}
		if (preferences.getMaxLevelOfRecursion() >= hits) {
			return true;
		}
		return false;
	}
	
	public boolean sameType(T type, T stackType) {
		return stackType.equals(type);
	}

}
