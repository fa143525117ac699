/*
 * Labels each element with its association name, so every element passed in must be an
 * IMetadataAssociation or the cast fails.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.jface.viewers.LabelProvider;

public class MetadataAssociationLabelProvider extends LabelProvider{
 
	@Override
	public String getText(Object element) { 
		return ((IMetadataAssociation)element).getName();
	}
	
	
	
}
