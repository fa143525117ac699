/*
 * Script languages the mapping supports: CTL and MEL.
 */
package com.garletia.mule.datamapper.ui.graph;

public enum ScriptType {
	CTL,
	MEL;
}
