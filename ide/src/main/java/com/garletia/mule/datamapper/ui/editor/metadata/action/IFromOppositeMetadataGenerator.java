package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;

import java.util.List;

/**
 * Interface that define the contract to obtain a GraphMetadata based on an input or output metadata object.
 * 
 *
 */
public interface IFromOppositeMetadataGenerator {
	
	
	/**
	 * Create graph metadata based on an element type (input or output node of the canvas)
	 * 
	 * @param element
	 * @return
	 */
	List<GraphMetadata> generateMetadata(TreeMetadataElement element);

}
