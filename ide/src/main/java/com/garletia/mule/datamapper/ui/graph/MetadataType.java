/*
 * The three roles a metadata can play in a mapping.
 */
package com.garletia.mule.datamapper.ui.graph;

public enum MetadataType {
	
	Input, Output, Lookup; 
	
}
