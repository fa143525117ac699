package com.garletia.mule.datamapper.ui.graph;

/**
 * Common interface for all XLS component format properties specific for XLS reader (only).
 *
 */
public interface IXlsInputProperties extends IXlsFormatProperties, IErrorPolicyAware {
	
	/**
	 * Key, label and tooltip for the sheet selector. The value can be a zero-based index or name,
	 * several entries separated by ';', or a pattern using ? and *.
	 */
	public String SHEET_PROP = "sheet";

	public String SHEET_LABEL = "Sheet";
	
	public String SHEET_TOOLTIP = "Name or number (zero-based) of the sheet to be read. You can specify multiple sheets separated by a semicolon \";\". You can also use the ? and * wildcards to specify multiple sheets. Sheets are then read sequentially one after another using the same mapping.";
	
	void setSheet(String sheet);
	
	String getSheet();
}
