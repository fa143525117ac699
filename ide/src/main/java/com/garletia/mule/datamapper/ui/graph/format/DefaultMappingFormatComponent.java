/*
 * Exposes a MappingFormat as a format component. Reader and writer component names come from the
 * format's reader and writer types, and the data-source property names come from its source and
 * target property names.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatComponent;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

public class DefaultMappingFormatComponent implements IMappingFormatComponent{

	private MappingFormat format;
	
	public DefaultMappingFormatComponent(MappingFormat format){
		this.format = format;
	}
	
	@Override
	public String getReaderComponentName() {
		return format.getReaderType();
	}

	@Override
	public String getWriterComponentName() {
		return format.getWriterType();
	}

	@Override
	public Object getWriterDataSourcePropertyName() {
		return format.getTargetPropertyName();
	}

	@Override
	public Object getReaderDataSourcePropertyName() {
		return format.getSourcePropertyName();
	}

}
