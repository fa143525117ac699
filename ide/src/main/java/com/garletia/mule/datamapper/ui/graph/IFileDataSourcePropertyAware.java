/*
 * Gives a format a read-write file data source held as a string.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IFileDataSourcePropertyAware {

	public String getFileDataSource();

	public void setFileDataSource(String fileDataSource);
	
}
