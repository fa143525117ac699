package com.garletia.mule.datamapper.ui.graph;

import org.aldetec.util.spreadsheet.SpreadsheetUtils;

/**
 * Common interface for all XLS component format properties specific for XLS writer (only).
 *
 */
public interface IXlsOutputProperties extends IXlsFormatProperties {

	/**
	 * The writer picks its format from the library enum instead of the string constants.
	 */
	void setFormat(SpreadsheetUtils.SpreadsheetFormat format);
	
	SpreadsheetUtils.SpreadsheetFormat getFormat();
}
