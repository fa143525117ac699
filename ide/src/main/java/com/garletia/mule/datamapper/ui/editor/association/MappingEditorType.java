/*
 * Lists the mapping editor kinds, each tied to an icon path that getImageDescriptor resolves
 * through DataMapperImages on every call.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.resource.ImageDescriptor;

public enum MappingEditorType {
	Graphical("icons/datamapper-black-16x16.png"), 
	Script("icons/script-16x16.png"),
	Preview("icons/preview-16x16.png");
	
	private String imagePath;
	MappingEditorType(String imagePath){
		this.imagePath=imagePath;
	}
	
	public ImageDescriptor getImageDescriptor(){
		return DataMapperImages.get().getImageDescriptor(imagePath);
	}
}
