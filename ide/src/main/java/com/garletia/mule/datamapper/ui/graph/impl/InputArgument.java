package com.garletia.mule.datamapper.ui.graph.impl;

/**
 * An input argument of a mapping: a name, the expression that gives its value when the mapping
 * runs, and its type.
 */
public class InputArgument {

	private String name;
	private String expression;
	private IArgumentType type;

	public InputArgument(String name, String expression) {
		this(name, expression, null);
	}

	public InputArgument(String name, String expression, IArgumentType type) {
		this.name = name;
		this.expression = expression;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public IArgumentType getType() {
		return type;
	}

	public void setType(IArgumentType type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality uses only the name. Expression and type are ignored, and an argument whose name
		// is null equals nothing.
		return obj instanceof InputArgument && name != null && name.equals(((InputArgument) obj).name);
	}

	@Override
	public int hashCode() {
		// Hashes only the name, matching equals, so arguments with the same name fall into one
		// slot of a set.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		// Returns the name, which may be null.
		return name;
	}
}
