/*
 * Adapts a MappingFormat to a file-selector configuration by passing the format's file extensions
 * and filter names straight through from the format given at construction.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.graph.IFileSelectorConfiguration;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

public class DefaultFileSelectorConfiguration implements IFileSelectorConfiguration {

	private MappingFormat format;
	
	public DefaultFileSelectorConfiguration(MappingFormat format){
		this.format = format;
	}
	
	@Override
	public String[] getFileExtensions() {
		return format.getFileExtensions();
	}

	@Override
	public String[] getFileFilterNames() {
		return format.getFileFilterNames();
	}
	
	
	
}
