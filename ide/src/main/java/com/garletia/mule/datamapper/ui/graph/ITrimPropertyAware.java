package com.garletia.mule.datamapper.ui.graph;

/**
 * Supports removal of leading and trailing whitespace in data
 *
 */
public interface ITrimPropertyAware {
	
	/**
	 * Property key under which the trim flag is stored.
	 */
	String TRIM_PROP = "trim";
	
	void setTrim(Boolean trim);
	
	/**
	 * Boolean rather than boolean, so the flag can be unset (null).
	 */
	Boolean isTrim();

}
