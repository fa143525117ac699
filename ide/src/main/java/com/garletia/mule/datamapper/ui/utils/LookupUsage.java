/*
 * Immutable pair linking a lookup id to a field id; both are set once in the constructor.
 */
package com.garletia.mule.datamapper.ui.utils;

public class LookupUsage
{
	private String lookupId;
	private String fieldId;
	
	public LookupUsage(String lookupId, String fieldId)
	{
		this.lookupId = lookupId;
		this.fieldId = fieldId;
	}
	public String getLookupId()
	{
		return lookupId;
	}

	public String getFieldId()
	{
		return fieldId;
	}
}
