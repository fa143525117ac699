/*
 * Lists the parsing error policies. Each has a UI label, which is also its toString, and a value
 * written to XML. getPolicies returns them in declaration order.
 */
package com.garletia.mule.datamapper.ui.graph;

public enum ErrorPolicy {

	STRICT("Strict", "strict"), CONTROLLED("Controlled", "controlled"), LENIENT("Lenient", "Lenient");

	private String xmlValue;

	private String label;

	ErrorPolicy(String label, String xmlValue) {
		this.label = label;
		this.xmlValue = xmlValue;
	}

	public String getValue() {
		return xmlValue;
	}
	
	public String getLabel() {
		return label;
	}
	
	@Override
	public String toString() {
		return getLabel();
	}

	public static ErrorPolicy[] getPolicies() {
		return values();
	}

}
