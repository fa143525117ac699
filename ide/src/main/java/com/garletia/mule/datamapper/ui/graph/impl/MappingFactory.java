package com.garletia.mule.datamapper.ui.graph.impl;

/**
 * One source class to target class pair of the component's factories property.
 */
public class MappingFactory {

	/**
	 * Both class names are plain mutable strings, and nothing here checks them for null or format.
	 */
	private String sourceClass;
	private String targetClass;

	public MappingFactory(String sourceClass, String targetClass) {
		this.sourceClass = sourceClass;
		this.targetClass = targetClass;
	}

	public String getSourceClass() {
		return sourceClass;
	}

	public void setSourceClass(String sourceClass) {
		this.sourceClass = sourceClass;
	}

	public String getTargetClass() {
		return targetClass;
	}

	public void setTargetClass(String targetClass) {
		this.targetClass = targetClass;
	}
}
