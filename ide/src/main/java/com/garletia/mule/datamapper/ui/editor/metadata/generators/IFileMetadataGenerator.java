/*
 * Metadata generator strategy that must be handed a FileSelector through setFileSelector.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.editor.metadata.FileSelector;

public interface IFileMetadataGenerator extends IMetadataGeneratorStrategy {

	void setFileSelector(FileSelector selector);
}
