/*
 * Supplies the file extensions and filter names that a file selector offers.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IFileSelectorConfiguration {

	public String[] getFileExtensions();

	public String[] getFileFilterNames();
}
