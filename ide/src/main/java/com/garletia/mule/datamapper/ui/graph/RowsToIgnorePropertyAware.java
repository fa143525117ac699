package com.garletia.mule.datamapper.ui.graph;

/**
 * Implemented by formats that can skip leading rows when reading.
 */
public interface RowsToIgnorePropertyAware {

	public static final String ROW_TO_IGNORE_PROP = "skipRows";
	
	/**
	 * Returns the number of rows to skip
	 */
	public int getRowsToIgnore();
	
	/**
	 * Sets a specific number of rows to ignore
	 */
	public void setRowsToIgnore(int rowsToIgnore);

}
