package com.garletia.mule.datamapper.ui.preview.bean;

/**
 * A value of the bean preview tree with the name it has in its parent (property name, map key or
 * list index).
 */
public class JavaBeanNamedObject {

	private final String name;
	private final Object value;

	/**
	 * The value may be null, and the preview shows such a node as a leaf.
	 */
	public JavaBeanNamedObject(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
