/*
 * Sources a lookup table can come from: user-defined, CSV, database or flow reference.
 */
package com.garletia.mule.datamapper.ui.graph;

public enum LookupType {

	UserDefined, CSV, DataBase, FlowRef;
	
}
