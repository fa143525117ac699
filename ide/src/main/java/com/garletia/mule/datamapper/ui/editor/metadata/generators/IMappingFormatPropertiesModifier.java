/*
 * Implemented by generators that write their own settings into mapping format properties.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

public interface IMappingFormatPropertiesModifier {
	
	void setProperties(IMappingFormatProperties properties);
}
