/*
 * A simple lookup table backed by a CSV file, holding its path, line ending, quote character and a
 * quoted flag.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface ICSVLookupTable extends ISimpleLookupTable{

	void setCSVFilePath(String filePath);
	
	public String getCSVFilePath();

	public void setLineEnding(String lineEnding);

	public String getLineEnding();

	public void setQuoteChar(String fieldName);

	public String getQuoteChar();
	
	public void isQuoted(boolean isQuoted);
	
	public boolean isQuoted();

}
