package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;

/**
 * An output argument of a mapping: a named value of a given type that the mapping sets.
 */
public class OutputArgument {

	private String name;
	private IArgumentType type;

	public OutputArgument(String name, IArgumentType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renaming changes hashCode, so rename only outside hash-based collections.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public IArgumentType getType() {
		return type;
	}

	public void setType(IArgumentType type) {
		this.type = type;
	}

	/**
	 * Equality and hash use the name only, not the type; an argument with a null name equals no
	 * argument.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof OutputArgument && name != null && name.equals(((OutputArgument) obj).name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
