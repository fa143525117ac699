/*
 * Feeds a JFace tree viewer from a W3C DOM: a Document input yields its root element, and each
 * element expands into its attributes followed by its element, CDATA and non-blank text children.
 * Only elements report children, so attributes and text nodes show as leaves.
 */
package com.garletia.mule.datamapper.ui.preview.xml;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.aldetec.util.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class DomTreeContentProvider implements ITreeContentProvider {

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}

	/**
	 * Any input other than a Document gives an empty tree.
	 */
	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Document) {
			Document document = (Document) inputElement;
			return new Object[] { document.getDocumentElement() };
		}
		return new Object[0];
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof Element) {
			Element element = (Element) parentElement;
			NamedNodeMap attributes = element.getAttributes();
			// The capacity is an upper bound, since the loop below only drops nodes.
			List<Node> children = new ArrayList<Node>(
					element.getChildNodes().getLength() + attributes.getLength());
			for (int i = 0; i < attributes.getLength(); i++) {
				children.add(attributes.item(i));
			}
			// Comments, processing instructions and whitespace-only text are skipped.
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				switch(child.getNodeType()) {
				case Node.ELEMENT_NODE: 
				case Node.ATTRIBUTE_NODE:
				case Node.CDATA_SECTION_NODE:
					children.add(child);
					break;
				// Indentation between tags arrives as text nodes; the trim test keeps them out.
				case Node.TEXT_NODE:
					if (!StringUtils.isBlank(child.getNodeValue().trim())) {
						children.add(child);
					}
				}
			}
			return children.toArray();
		}
		return null;
	}

	@Override
	public Object getParent(Object element) {
		Node node = (Node) element;
		return node.getParentNode();
	}

	@Override
	public boolean hasChildren(Object element) {
		return element instanceof Element;
	}
}
