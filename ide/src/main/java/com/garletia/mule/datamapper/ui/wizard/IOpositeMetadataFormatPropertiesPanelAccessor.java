/*
 * Gives one side's panel access to the format properties panel on the opposite side.
 */
package com.garletia.mule.datamapper.ui.wizard;

public interface IOpositeMetadataFormatPropertiesPanelAccessor {

	IMetadataFormatPropertiesPanel getFormatProperties();

}
