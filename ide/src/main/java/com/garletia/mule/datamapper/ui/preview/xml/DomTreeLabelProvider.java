/*
 * Labels the DOM tree in two columns: column 0 shows an icon and the node name, and column 1 shows
 * the value of attribute, text and CDATA nodes.
 */
package com.garletia.mule.datamapper.ui.preview.xml;

import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.w3c.dom.Node;

public class DomTreeLabelProvider extends LabelProvider implements ITableLabelProvider {

	public Image getColumnImage(Object element, int columnIndex) {
		if (columnIndex == 0) {
			Node node = (Node) element;
			switch (node.getNodeType()) {
			// Icons come from the shared registry cache, so they are not disposed here.
			case Node.ELEMENT_NODE: return DataMapperImages.get().getImageByPath("icons/element-16x16.gif");
			case Node.ATTRIBUTE_NODE: return DataMapperImages.get().getImageByPath("icons/attribute-16x16.png");
			case Node.TEXT_NODE: 
			case Node.CDATA_SECTION_NODE:
				return DataMapperImages.get().getImageByPath("/icons/text_node.gif");
			default:
				return null;
			}
		} else {
			return null;
		}
	}

	public String getColumnText(Object element, int columnIndex) {
		Node node = (Node) element;
		if (columnIndex == 0) {
			// Text and CDATA nodes get the DOM names #text and #cdata-section here.
			return node.getNodeName();
		} else if (columnIndex == 1) {
			// Elements fall out of this switch and get an empty value cell.
			switch (node.getNodeType()) {
			case Node.ATTRIBUTE_NODE:
				return node.getNodeValue();
			case Node.TEXT_NODE: 
			case Node.CDATA_SECTION_NODE:
				return node.getTextContent();
			}
		}
		return "";
	}
}
