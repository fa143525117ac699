package com.garletia.mule.datamapper.ui.graph;

/**
 * Implemented by outputs whose header line can be switched on or off.
 */
public interface PrintHeadersPropertyAware {

	/**
	 * Returns true if the headers of the output should be printed
	 */
	boolean isPrintHeaders();
	
	/**
	 * Allow to define if headers of the output should be printed
	 */
	void setPrintHeaders(boolean printHeaders);

}
