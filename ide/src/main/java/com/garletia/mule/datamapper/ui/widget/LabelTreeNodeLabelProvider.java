/*
 * Gives a JFace viewer each LabelTreeNode's icon and label, and null for elements of any other
 * type.
 */
package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.jface.viewers.BaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.graphics.Image;

public class LabelTreeNodeLabelProvider extends BaseLabelProvider implements ILabelProvider {

    public LabelTreeNodeLabelProvider() {
      
    }

    
    /**
     * For any other element this returns null, so the viewer draws no image.
     */
    public Image getImage(Object element) {
    	if (element instanceof LabelTreeNode) {
    		LabelTreeNode node = (LabelTreeNode)element;
    		return node.getIcon();
    	}
    	return null;
    }

 
    /**
     * For any other element this returns null.
     */
    public String getText(Object element) {
    	if (element instanceof LabelTreeNode) {
    		LabelTreeNode node = (LabelTreeNode)element;
    		return node.getLabel();
    	}
    	return null;
    }

}
