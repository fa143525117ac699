package com.garletia.mule.datamapper.ui.editor.metadata;

/**
 * Supplies the path of the file the user picked.
 */
public interface FileSelector {
	/**
	 * Get the file location
	 * 
	 * @return file location
	 */
	public String getSelectedFilePath();
}
