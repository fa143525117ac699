/*
 * create() builds a new in-memory provider on each call, and the private constructor keeps the
 * class static-only.
 */
package com.garletia.mule.transport.sap.jco3;

public class SapJcoDataProviderFactory {
    
	// prevent instantiation
	private SapJcoDataProviderFactory() {
	}
	
	public static SapJcoAbstractDataProvider create() {
		return new SapJcoInMemoryDataProvider();
	}
	
}
