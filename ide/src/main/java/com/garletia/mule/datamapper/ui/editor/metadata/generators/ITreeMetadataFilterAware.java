/*
 * Implemented by components that open an editor for tree metadata filters and report the outcome
 * as a boolean.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

public interface ITreeMetadataFilterAware {
	
	public boolean openFilterEditor(IMetadataAccessor<IMappingFormatProperties> accessor);
}
