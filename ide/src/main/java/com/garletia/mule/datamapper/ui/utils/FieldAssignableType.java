/*
 * Three outcomes for whether a field value fits a target field.
 */
package com.garletia.mule.datamapper.ui.utils;

public enum FieldAssignableType
{
	ASSIGNABLE,
	
	CONVERTIBLE,
	
	INCOMPATIBLE
	
}
