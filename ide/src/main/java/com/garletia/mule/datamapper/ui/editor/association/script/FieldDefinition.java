package com.garletia.mule.datamapper.ui.editor.association.script;

/**
 * A field that a script may name at a point of an expression, as offered for completion: the
 * name inserted, the label shown and its description.
 */
public class FieldDefinition {

	private final String name;
	private final String label;
	private final String description;

	public FieldDefinition(String name, String label) {
		this(name, label, label);
	}

	public FieldDefinition(String name, String label, String description) {
		this.name = name;
		this.label = label;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getLabel() {
		return label;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return label;
	}
}
